/*
 * Drives the snipping and identification classes on a real screen. A borderless window shows a
 * fixed line of text, the robot drags over or points at words, and the tests check the accessor or
 * message each class reports. The snipping tests wait for the frame whose title ends in Snipping
 * and drag a box 8 pixels larger than a word on each side. They then call isFinishedSnipping
 * before reading the result. The image tests also answer the name dialog and check the saved file
 * and the refusal messages.
 */
package net.sf.torlevia.command;

import static net.sf.torlevia.ScreenHelper.center;
import static net.sf.torlevia.ScreenHelper.click;
import static net.sf.torlevia.ScreenHelper.drag;
import static net.sf.torlevia.ScreenHelper.robot;
import static net.sf.torlevia.ScreenHelper.showText;
import static net.sf.torlevia.ScreenHelper.waitForWindow;
import static net.sf.torlevia.ScreenHelper.wordBox;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.sf.torlevia.image.matching.ImageMatchingIdentification;
import net.sf.torlevia.image.matching.ImageMatchingSnippingUtil;
import net.sf.torlevia.ocr.OCRIdentification;
import net.sf.torlevia.ocr.OCRSnippingUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen jobs of ImageIdentificationUI, through the classes that it constructs for them.
 */
class ImageIdentificationUITest {
  /**
   * Save appears twice so that a repeated word's index can be checked; the first Save is
   * occurrence 0.
   */
  private static final String TEXT = "Hello World Save Now Save";
  private JFrame textFrame;

  @TempDir
  Path scriptDir;

  @AfterEach
  void closeText() throws Exception {
    // Swing windows must be disposed on the event thread, hence invokeAndWait.
    SwingUtilities.invokeAndWait(() -> textFrame.dispose());
  }

  /** Drags over the word while the snipping frame shows. */
  private void snipWord(String word) {
    // The drag waits for the snipping frame, so the robot's press lands on that frame and not on
    // the screen beneath it.
    waitForWindow(JFrame.class, frame -> frame.getTitle().endsWith("Snipping"));
    Rectangle box = wordBox(TEXT, word, 0);
    // Grows the box by 8 pixels on every side, so it is 16 wider and 16 taller, keeping whole
    // glyphs inside the crop.
    box.grow(8, 8);
    drag(box.getLocation(), new Point((int) box.getMaxX(), (int) box.getMaxY()));
  }

  @Test
  void ocrSnipReadsTheSelectedWord() throws Exception {
    textFrame = showText(TEXT);
    // The constructor returns while the snipping frame is up, so this same thread can then perform
    // the drag.
    OCRSnippingUtil snip = new OCRSnippingUtil(null, null);
    snipWord("World");
    // The accessor is read only after this call.
    snip.isFinishedSnipping();
    assertEquals("World", snip.getAccessor());
  }

  @Test
  void delayedScreenshotFrameCoversTheScreenUnderTheSnip() throws Exception {
    textFrame = showText(TEXT);
    // The method is private, so it is reached by reflection and invoked on a fresh instance.
    Method display = ImageIdentificationUI.class.getDeclaredMethod("displayDelayedScreenShotFrame");
    display.setAccessible(true);
    display.invoke(new ImageIdentificationUI());
    // The screen changes after the wait; the snip must still read it as it was.
    SwingUtilities.invokeAndWait(() -> ((JLabel) textFrame.getContentPane().getComponent(0)).setText("Changed"));
    // The delayed frame is recognised by the text of its first label, not by its title.
    JFrame delayed = waitForWindow(JFrame.class, frame -> frame.getContentPane().getComponentCount() > 0
        && frame.getContentPane().getComponent(0) instanceof JLabel
        && "Delayed Screenshot Frame".equals(((JLabel) frame.getContentPane().getComponent(0)).getText()));
    // The frame must span the whole screen, so a drag anywhere on screen lands on it.
    assertEquals(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()), delayed.getBounds());
    OCRSnippingUtil snip = new OCRSnippingUtil(null, null);
    snipWord("World");
    snip.isFinishedSnipping();
    assertEquals("World", snip.getAccessor());
  }

  private JDialog nameDialog() {
    return waitForWindow(JDialog.class, dialog -> "Enter Image Name".equals(dialog.getTitle()));
  }

  /**
   * Searches depth-first through nested containers, so the buttons and fields inside an option
   * pane's panels are found. A matching container is both added and searched.
   */
  private static <T extends Component> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) found.add(type.cast(component));
      if (component instanceof Container) found.addAll(find((Container) component, type));
    }
    return found;
  }

  private void enterName(JDialog dialog, String name) throws Exception {
    JTextField field = find(dialog, JTextField.class).get(0);
    SwingUtilities.invokeAndWait(() -> field.setText(name));
    // Picks the button labelled OK; if none exists, get() throws and the test fails.
    click(find(dialog, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get());
  }

  /** Reads the refusal's message, closes it and gives the name that the dialog offers next. */
  private String refusal(List<String> messages) throws Exception {
    // The refusal is the dialog that holds a JOptionPane, and its first button dismisses it.
    JDialog message = waitForWindow(JDialog.class, dialog -> !find(dialog, JOptionPane.class).isEmpty());
    messages.add(String.valueOf(find(message, JOptionPane.class).get(0).getMessage()));
    click(find(message, JButton.class).get(0));
    // Once the refusal is dismissed, the name dialog shows again with a suggested name in its
    // field.
    return find(nameDialog(), JTextField.class).get(0).getText();
  }

  @Test
  void imageSnipIsSavedUnderTheGivenName() throws Exception {
    textFrame = showText(TEXT);
    // The third argument is the script folder, and snips are saved under its snips subfolder.
    ImageMatchingSnippingUtil snip = new ImageMatchingSnippingUtil(null, null, scriptDir.toString());
    snipWord("World");
    enterName(nameDialog(), "login/ok_button");
    snip.isFinishedSnipping();
    // The accessor is the entered name plus .png, and a slash in the name makes a subfolder under
    // snips.
    assertEquals("login/ok_button.png", snip.getAccessor());
    File saved = scriptDir.resolve("snips/login/ok_button.png").toFile();
    Rectangle box = wordBox(TEXT, "World", 0);
    box.grow(8, 8);
    // The saved width equals the grown box, so the image holds exactly the dragged region.
    assertEquals(box.width, ImageIO.read(saved).getWidth());
  }

  @Test
  void nameDialogRefusesBadEmptyAndTakenNames() throws Exception {
    scriptDir.resolve("snips").toFile().mkdirs();
    // Writing snips/taken.png makes the name taken already in use.
    ImageIO.write(new java.awt.image.BufferedImage(1, 1, 1), "png", scriptDir.resolve("snips/taken.png").toFile());
    textFrame = showText(TEXT);
    ImageMatchingSnippingUtil snip = new ImageMatchingSnippingUtil(null, null, scriptDir.toString());
    snipWord("Save");
    List<String> messages = new ArrayList<>();
    // Each bad name brings a refusal and a suggestion. "ok:butt?on" comes back as "okbutton" with
    // the forbidden characters dropped, an empty name stays empty, and "taken" becomes
    // "taken_001", which is then accepted.
    enterName(nameDialog(), "ok:butt?on");
    assertEquals("okbutton", refusal(messages));
    enterName(nameDialog(), "");
    assertEquals("", refusal(messages));
    enterName(nameDialog(), "taken");
    assertEquals("taken_001", refusal(messages));
    enterName(nameDialog(), "taken_001");
    snip.isFinishedSnipping();
    assertTrue(messages.get(0).startsWith("File name cannot contain"), messages.get(0));
    assertEquals("File name cannot be empty", messages.get(1));
    assertTrue(messages.get(2).startsWith("taken.png already exists"), messages.get(2));
    assertEquals("taken_001.png", snip.getAccessor());
  }

  @Test
  void ocrIdentificationNamesTheWordUnderThePointer() throws Exception {
    textFrame = showText(TEXT);
    // Occurrence 1 is the second Save, so the pointer sits on it and the accessor should carry
    // [1].
    Point second = center(wordBox(TEXT, "Save", 1));
    robot.mouseMove(second.x, second.y);
    OCRIdentification identification = new OCRIdentification(null, null);
    // The accessor names the word and its index among equal words, counting from 0.
    assertEquals("Save[1]", identification.getAccessor());
    assertNull(identification.getControllerMessage());
  }

  @Test
  void imageIdentificationNeedsTheLicence() throws Exception {
    textFrame = showText(TEXT);
    File snips = scriptDir.resolve("snips").toFile();
    snips.mkdirs();
    Rectangle box = wordBox(TEXT, "World", 0);
    // The snip comes from the same screen region the pointer then sits on, so an image match is
    // available and only the licence stands in the way.
    ImageIO.write(robot.createScreenCapture(box), "png", new File(snips, "world.png"));
    robot.mouseMove((int) box.getCenterX(), (int) box.getCenterY());
    ImageMatchingIdentification identification
        = new ImageMatchingIdentification(null, null, scriptDir.toString());
    // The refusal arrives as the controller message, and no accessor is given.
    assertEquals("Unable to identify saved snip for Image Recognition.", identification.getControllerMessage());
    assertNull(identification.getAccessor());
  }
}
