package net.sf.torlevia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows text on the real screen and drives the pointer with java.awt.Robot, as a user would.
 */
public class ScreenHelper {
  public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 48);
  public static final Robot robot = newRobot();
  public static final Point TEXT_ORIGIN = new Point(100, 100);
  private static final int HEIGHT = 100;

  private static Robot newRobot() {
    try {
      Robot robot = new Robot();
      robot.setAutoDelay(20);
      return robot;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A window at TEXT_ORIGIN showing the text in black on white. */
  public static JFrame showText(String text) throws Exception {
    JFrame[] frame = new JFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      frame[0] = new JFrame();
      frame[0].setUndecorated(true);
      JLabel label = new JLabel(text);
      label.setFont(FONT);
      label.setOpaque(true);
      label.setBackground(Color.WHITE);
      label.setForeground(Color.BLACK);
      frame[0].add(label);
      frame[0].setBounds(TEXT_ORIGIN.x, TEXT_ORIGIN.y, 1000, HEIGHT);
      frame[0].setVisible(true);
    });
    robot.delay(800);
    robot.waitForIdle();
    return frame[0];
  }

  /** The screen box of the n-th (from 0) occurrence of word in the text shown by showText. */
  public static Rectangle wordBox(String text, String word, int occurrence) {
    Rectangle box = wordBox(text, word, occurrence, FONT);
    box.translate(TEXT_ORIGIN.x, TEXT_ORIGIN.y + (HEIGHT - box.height) / 2);
    return box;
  }

  /** The box of the word relative to the text's left edge and top, in the given font. */
  public static Rectangle wordBox(String text, String word, int occurrence, Font font) {
    FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
    int index = -1;
    for (int i = 0; i <= occurrence; i++) {
      index = text.indexOf(word, index + 1);
    }
    return new Rectangle(metrics.stringWidth(text.substring(0, index)), 0, metrics.stringWidth(word),
        metrics.getHeight());
  }

  /** An image of the text, drawn black on white at (x, y) as the top-left of its line. */
  public static BufferedImage drawText(int width, int height, String text, int x, int y, Font font) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(Color.BLACK);
    graphics.setFont(font);
    graphics.drawString(text, x, y + graphics.getFontMetrics().getAscent());
    graphics.dispose();
    return image;
  }

  public static Point center(Rectangle box) {
    return new Point((int) box.getCenterX(), (int) box.getCenterY());
  }

  /** Presses the left button at from, drags to to, and releases. */
  public static void drag(Point from, Point to) {
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int step = 1; step <= 10; step++) {
      robot.mouseMove(from.x + (to.x - from.x) * step / 10, from.y + (to.y - from.y) * step / 10);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  /**
   * Places the button's dialog, then clicks the middle of the button. Without a window manager,
   * Java may keep a stale location for a new dialog; placing it again makes Java and the screen
   * agree.
   */
  public static void click(Component button) throws Exception {
    Window dialog = SwingUtilities.getWindowAncestor(button);
    SwingUtilities.invokeAndWait(() -> dialog.setLocation(300, 300));
    robot.waitForIdle();
    robot.delay(300);
    Point point = button.getLocationOnScreen();
    robot.mouseMove(point.x + button.getWidth() / 2, point.y + button.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  /** Waits up to 20 s for a showing window that the test accepts. */
  public static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) {
    for (int attempt = 0; attempt < 100; attempt++) {
      for (Window window : Window.getWindows()) {
        if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
          robot.delay(300);
          return type.cast(window);
        }
      }
      robot.delay(200);
    }
    throw new AssertionError("No such window: " + type.getSimpleName());
  }
}
