/*
 * Serves the snipping and cursor-identification requests and opens the snips folder. Both public
 * handlers first check the configuration flag. They then let the isOCRSnip parameter choose the
 * OCR or the image-matching variant, passing the device names. They answer with that object's
 * controllerMessage and accessor as JSON. captureSnip can first wait and show a borderless frame
 * holding a fresh screenshot, which it registers with SnippingUtils.
 */
package net.sf.torlevia.command;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.image.identification.ControllerImageIdentification;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.image.matching.ImageMatchingIdentification;
import net.sf.torlevia.image.matching.ImageMatchingSnippingUtil;
import net.sf.torlevia.ocr.OCRIdentification;
import net.sf.torlevia.ocr.OCRSnippingUtil;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

public class ImageIdentificationUI {

  public HttpResponse captureSnip(HttpRequest request) throws Exception {
    // Checked before any parameter is read, so a disabled feature ends the request with an
    // exception instead of a JSON answer.
    AIAssistEnabled();
    String delay = request.getParameter("delay");
    if (!Utils.isBlankOrNull(delay)) {
      try {
        // The delay is in seconds, so "3" sleeps 3000 ms. A non-numeric value throws inside the
        // try, skipping both the wait and the frame, and snipping goes on without them.
        Thread.sleep(Integer.parseInt(delay) * 1000);
        displayDelayedScreenShotFrame();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Only the exact text "true" selects OCR; any other value selects image matching.
    boolean isOCRSnip = request.getParameter("isOCRSnip").equals("true");
    String androidDevice = request.getParameter("androidDevice");
    String iOSDevice = request.getParameter("iOSDevice");
    String selectedScriptDir = request.getParameter("selectedScriptDir");
    SnippingUtils snippingUtils;
    if (isOCRSnip)
      snippingUtils = new OCRSnippingUtil(androidDevice, iOSDevice);
    else {
      snippingUtils = new ImageMatchingSnippingUtil(androidDevice, iOSDevice, selectedScriptDir);
    }
    // Its return value is ignored; the message and accessor below are read only after this call
    // has run.
    snippingUtils.isFinishedSnipping();
    Map<Object, Object> response = new HashMap<>();
    response.put("controllerMessage", snippingUtils.getControllerMessage());
    response.put("accessor", snippingUtils.getAccessor());
    return new SimpleHttpResponse(Utils.toJSON(response));
  }

  public HttpResponse identifyFromCursor(HttpRequest request) throws Exception {
    AIAssistEnabled();
    boolean isOCRSnip = request.getParameter("isOCRSnip").equals("true");
    String androidDevice = request.getParameter("androidDevice");
    String iOSDevice = request.getParameter("iOSDevice");
    String selectedScriptDir = request.getParameter("selectedScriptDir");
    // Nothing is called after construction; the message and accessor are read straight from the
    // new object.
    ControllerImageIdentification controllerImageIdentification = null;
    if (isOCRSnip) {
      controllerImageIdentification = new OCRIdentification(androidDevice, iOSDevice);
    } else {
      controllerImageIdentification
          = new ImageMatchingIdentification(androidDevice, iOSDevice, selectedScriptDir);
    }
    Map<Object, Object> response = new HashMap<>();
    response.put("controllerMessage", controllerImageIdentification.getControllerMessage());
    response.put("accessor", controllerImageIdentification.getAccessor());
    return new SimpleHttpResponse(Utils.toJSON(response));
  }

  private void AIAssistEnabled() throws Exception {
    if (!Configuration.isAIAssistEnabled()) {
      throw new Exception("License for Sahi Pro AI-Assist Add-on is not available");
    }
  }

  private void displayDelayedScreenShotFrame() throws IOException {
    String filePath = Utils.concatPaths(Configuration.getTempDir(), "delayedScreenShot.png");
    ImageUtils.takeSnapShot(filePath, "png", 100, true);
    JFrame frame = getDelayedScreenShotFrame(filePath);
    // Setting always-on-top and clearing it once the frame is visible brings the frame to the
    // front without keeping it above later windows.
    frame.setAlwaysOnTop(true);
    frame.setVisible(true);
    frame.setAlwaysOnTop(false);
  }

  private JFrame getDelayedScreenShotFrame(String filePath) throws IOException {
    JFrame frame = new JFrame();
    BufferedImage img = ImageIO.read(new File(filePath));
    ImageIcon icon = new ImageIcon(img);
    JLabel jLabel = new JLabel("Delayed Screenshot Frame");
    jLabel.setIcon(icon);
    frame.add(jLabel);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setUndecorated(true);
    // Covers the screen that it shows, also where no window manager would maximize it.
    frame.setBounds(0, 0, img.getWidth(), img.getHeight());
    // Stored through a static setter, so the snipping code can reach the frame without it being
    // passed along.
    SnippingUtils.setDelayedScreenShotFrame(frame);
    return frame;
  }

  public void openImagesDir(HttpRequest request) {
    String scriptDirPath = request.getParameter("scriptDirPath");
    String snipDirPath = Utils.concatPaths(scriptDirPath, Utils.getSnipsDirName());
    String dirPath = new File(snipDirPath).getAbsolutePath();
    String[] cmd = null;
    if (Utils.isMac()) {
      cmd = new String[] {"open", dirPath};
    } else if (Utils.isWindows()) {
      cmd = new String[] {"explorer.exe", dirPath};
    } else // Linux
    {
      cmd = new String[] {"xdg-open", dirPath};
    }
    try {
      // The process is started and not waited for; a failure to start is only printed, and the
      // caller gets no result either way.
      new ProcessBuilder(cmd).start();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
