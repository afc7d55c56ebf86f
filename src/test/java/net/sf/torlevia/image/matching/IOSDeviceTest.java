/*
 * Drives OCR identification, snipping and step execution against a device session served by
 * IOSDeviceStandIn. Each test puts a started device in the shared field, and the after-each hook
 * stops it so that device's polling loop ends rather than lingering into the next test.
 */
package net.sf.torlevia.image.matching;

import static net.sf.torlevia.ScreenHelper.drawText;
import static net.sf.torlevia.ScreenHelper.robot;
import static net.sf.torlevia.ScreenHelper.wordBox;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import in.co.sahi.mode.ModeManager;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.sf.torlevia.command.Player;
import net.sf.torlevia.ocr.OCRIdentification;
import net.sf.torlevia.stubs.IOSDeviceStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The iOS paths, with the stand-in device answering at ratio 1.5 and origin (10, 20).
 */
class IOSDeviceTest {
  private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 40);
  private static final String TEXT = "Alpha Beta Gamma";
  private IOSDeviceStandIn device;

  @TempDir
  Path dir;

  @AfterEach
  void stopDevice() {
    device.stop();
  }

  /**
   * Draws TEXT at (40, 60) on an 800 by 200 image, saves it as the device's screenshot file and
   * starts a device serving that file. The image is returned so tests can compare exact pixels.
   * Each test passes its own id, so each gets its own session.
   */
  private BufferedImage startDevice(String deviceId) throws Exception {
    BufferedImage screenshot = drawText(800, 200, TEXT, 40, 60, FONT);
    File file = dir.resolve("device.png").toFile();
    ImageIO.write(screenshot, "png", file);
    device = new IOSDeviceStandIn(deviceId, 1.5, 10, 20, file.getPath()).start();
    return screenshot;
  }

  @Test
  void ocrIdentificationReadsTheDeviceWordAtTheConvertedPointer() throws Exception {
    startDevice("ocr");
    Rectangle beta = wordBox(TEXT, "Beta", 0, FONT);
    beta.translate(40, 60);
    // Turns the word's centre from screenshot pixels into a screen point by dividing by the ratio
    // and adding the origin. For example, a centre at (300, 90) becomes (210, 80). The
    // identification must undo this to read Beta.
    robot.mouseMove((int) (beta.getCenterX() / 1.5) + 10, (int) (beta.getCenterY() / 1.5) + 20);
    assertEquals("Beta", new OCRIdentification(null, "ocr").getAccessor());
  }

  /**
   * Gives all pixels in row-major order; arrays of different lengths also fail assertArrayEquals,
   * so the comparison checks the snip's size as well.
   */
  private static int[] pixels(BufferedImage image) {
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  @Test
  void snipOfTheDeviceIsItsScreenshotCroppedToTheRegion() throws Exception {
    BufferedImage screenshot = startDevice("snip");
    File snip = dir.resolve("snip.png").toFile();
    // The region is given in screenshot pixels: the saved file must equal the screenshot cropped
    // at (40, 60) to 100 by 50, with no ratio or origin applied.
    ImageMatchingSnippingUtil.saveInSnipDir(new Rectangle(40, 60, 100, 50), snip.getPath(), 100, false, null, "snip");
    assertArrayEquals(pixels(screenshot.getSubimage(40, 60, 100, 50)), pixels(ImageIO.read(snip)));
  }

  @Test
  void deviceWithoutScreenshotAnswersFalseAndNothingIsWritten() throws Exception {
    // No startDevice here: with a null path the device answers any step with false. The field is
    // still set so the after-each hook stops this device.
    device = new IOSDeviceStandIn("none", 1.5, 10, 20, null).start();
    String answer = new Player().executeSnippet(ModeManager.getInstance().getSession("IOS", "none"), "step", "IOS", "", true);
    // A failed step comes back as "false" followed by Player.DELIMITER and nothing more, matching
    // the empty message the device sends.
    assertEquals("false" + Player.DELIMITER, answer);
    File snip = dir.resolve("snip.png").toFile();
    // With no screenshot to crop, saving must leave no file behind.
    ImageMatchingSnippingUtil.saveInSnipDir(new Rectangle(40, 60, 100, 50), snip.getPath(), 100, false, null, "none");
    assertFalse(snip.exists());
  }
}
