/*
 * Stand-in for an iOS device and its screen viewer, which don't run here. It plays both for one
 * device id through the same Session members that a real device uses: it answers the viewer
 * dimensions message with the numbers it is given, and any step (here only the screenshot step)
 * with the PNG file it is given, base64-encoded, or with "false" when it has none.
 */
package net.sf.torlevia.stubs;

import in.co.sahi.mode.ModeManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;

import net.sf.torlevia.Main;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class IOSDeviceStandIn implements Runnable {
  private final Session session;
  private final String dimensions;
  private final String screenshotPath;
  private volatile boolean running = true;

  /**
   * @param screenshotPath the PNG answered to a step, or null to answer "false".
   */
  public IOSDeviceStandIn(String deviceId, double ratio, int screenshotOriginX, int screenshotOriginY, String screenshotPath) {
    this.session = ModeManager.getInstance().getSession("IOS", deviceId);
    this.dimensions = String.format(Locale.ROOT,
        "{\"command\":\"viewerDimensions\",\"value\":{\"ratio\":%s,\"screenshotOriginX\":%d,\"screenshotOriginY\":%d}}",
        ratio, screenshotOriginX, screenshotOriginY);
    this.screenshotPath = screenshotPath;
  }

  public IOSDeviceStandIn start() {
    Thread thread = new Thread(this, "iOS device stand-in");
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  public void stop() {
    running = false;
  }

  @Override
  public void run() {
    while (running) {
      String message = session.takeMessageToIOSViewer();
      if (message != null
          && "sendViewerDimensions".equals(((NativeObject) RhinoJS.parseJSON(message)).get("command"))) {
        session.setMessageFromIOSViewer(dimensions);
      }
      if (session.takeStep() != null) {
        answerStep();
      }
      Utils.sleep(100);
    }
  }

  private void answerStep() {
    if (screenshotPath == null) {
      session.setStepResult(false, "");
      return;
    }
    try {
      session.setStepResult(true, Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(screenshotPath))));
    } catch (IOException e) {
      session.setStepResult(false, e.getMessage());
    }
  }

  /**
   * Starts the stand-in, then the server: deviceId ratio screenshotOriginX screenshotOriginY
   * [screenshot.png].
   */
  public static void main(String[] args) throws Exception {
    new IOSDeviceStandIn(args[0], Double.parseDouble(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
        args.length > 4 ? args[4] : null).start();
    Main.main(new String[0]);
  }
}
