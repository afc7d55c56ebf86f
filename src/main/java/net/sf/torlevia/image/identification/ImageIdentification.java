/*
 * Runs a whole identification inside its constructor. It records the pointer position, parks the
 * mouse at the top-left corner, converts the point for an iOS device, saves the snip, moves the
 * mouse back and then identifies. The subclass methods saveSnip and identify run during this
 * superclass constructor, so fields a subclass sets in its own constructor are not yet set. An
 * Android device name wins over an iOS one.
 */
package net.sf.torlevia.image.identification;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;

import net.sf.torlevia.image.matching.ImageMatchingSnippingUtil;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public abstract class ImageIdentification extends ControllerImageIdentification {
  /**
   * point is the copy that convertPoint rewrites; pointInitial keeps the raw screen position for
   * restoring the mouse.
   */
  protected Point point, pointInitial;
  protected String snipPath, snipDirpath;
  private static final Point startOfScreen = new Point(0, 0);
  protected String androidDevice;
  protected String iOSDevice;
  protected String type;
  protected String scriptDirpath;

  public ImageIdentification() {
    this(null, null, null);
  }

  public ImageIdentification(String androidDevice, String iOSDevice, String scriptDirpath) {
    if (!Utils.isBlankOrNull(scriptDirpath)) {
      this.snipDirpath = Utils.concatPaths(scriptDirpath, Utils.getSnipsDirName());
      this.scriptDirpath = scriptDirpath;
    }
    if (!Utils.isBlankOrNull(androidDevice)) {
      this.androidDevice = androidDevice;
      this.type = "Android";
    } else if (!Utils.isBlankOrNull(iOSDevice)) {
      this.iOSDevice = iOSDevice;
      this.type = "iOS";
    }
    point = MouseInfo.getPointerInfo().getLocation();
    // A second query gives a separate Point object, so converting point leaves pointInitial
    // unchanged.
    pointInitial = MouseInfo.getPointerInfo().getLocation();
    setMouseAtStartOfScreen();
    convertPoint();
    saveSnip();
    resetMouseAtOriginalPosition();
    identify();
  }

  protected abstract void saveSnip();

  protected abstract void identify();

  // Maps the screen position onto the iOS viewer's screenshot coordinates
  protected void convertPoint() {
    if (!Utils.isBlankOrNull(iOSDevice)) {
      NativeObject valueObj = ImageMatchingSnippingUtil.getIOSViewerDimensions(iOSDevice);
      if (valueObj != null) {
        double ratio = (double) getValue("ratio", valueObj);
        int screenshotOriginX = (int) getValue("screenshotOriginX", valueObj);
        int screenshotOriginY = (int) getValue("screenshotOriginY", valueObj);
        // Example: origin (100, 50), ratio 2 and pointer (300, 250) give (200, 200), then (400,
        // 400); the int casts truncate fractions.
        point.x = point.x - screenshotOriginX;
        point.y = point.y - screenshotOriginY;
        point.x = (int) (point.x * ratio);
        point.y = (int) (point.y * ratio);
      }
    }
  }

  private Object getValue(String key, NativeObject nativeObj) {
    if (!nativeObj.containsKey(key)) {
      return null;
    }
    return nativeObj.get(key);
  }

  private void moveMouse(Point point) {
    try {
      // If no Robot can be made, the AWTException is swallowed and the mouse stays put, so the
      // constructor carries on.
      Robot robot = new Robot();
      robot.mouseMove(point.x, point.y);
    } catch (AWTException e) {
    }
  }

  private void setMouseAtStartOfScreen() {
    moveMouse(ImageIdentification.startOfScreen);
  }

  private void resetMouseAtOriginalPosition() {
    moveMouse(pointInitial);
  }

}
