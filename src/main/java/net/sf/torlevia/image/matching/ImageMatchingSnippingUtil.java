/*
 * Saves a selected screen region as a snip image inside the script's snips directory and reports
 * it as an accessor. processSnip makes the name end in the snip format and rejects names that
 * leave the directory. It then converts an iOS selection from viewer to screenshot coordinates,
 * creates parent folders, captures the image and sets the accessor relative to the snips
 * directory. saveInSnipDir also serves identification for full screenshots; for iOS it first
 * fetches a base64 screenshot from the device session and then crops. The iOS helpers exchange
 * messages with the viewer through the session and parse its replies with Rhino.
 */
package net.sf.torlevia.image.matching;

import in.co.sahi.mode.ModeManager;

import inco.sahi.util.ImageUtils;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.sf.torlevia.command.Player;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class ImageMatchingSnippingUtil extends SnippingUtils {

    private static final boolean saveSnip = true;
    private static final Logger logger = Logger.getLogger(ImageMatchingSnippingUtil.class.getName());
    private String scriptDirpath;

    public ImageMatchingSnippingUtil(String androidDevice, String iOSDevice, String scriptDirpath) {
        super(saveSnip, androidDevice, iOSDevice, scriptDirpath);
        this.scriptDirpath = scriptDirpath;
    }

    /**
     * This method processes the snip. It saves the snip in the snipDirpath.
     */
    @Override
    protected void processSnip() {
        if(Utils.isBlankOrNull(this.snipName)) return;

        try {
            // Together the two tests mean "ends with the format": "a.png" is kept, while "a"
            // becomes "a.png" and "a.png.bak" becomes "a.png.bak.png".
            if(!this.snipName.contains(snipFormat) || this.snipName.lastIndexOf(snipFormat) != this.snipName.length() - snipFormat.length())
                this.snipName = this.snipName + snipFormat;

            // Not using File Separators // LINUX COMPATIBLE
            String snipPath = Utils.concatPaths(this.snipDirpath, this.snipName);
            // Normalized containment check, so a name such as "../x" cannot write outside the snip
            // directory.
            if (!isInsideDirectory(this.snipDirpath, snipPath)) {
                throw new IllegalArgumentException("Snip name must stay inside the snip directory");
            }
            // Adjusts selectionBounds in place, before it is handed to saveInSnipDir.
            transformSnipRectangle(this.selectionBounds);
            // make all folders in snipPath.
            createSubDirectories(snipPath);
            // Finally save the snip
            saveInSnipDir(this.selectionBounds, snipPath, 100, false, androidDevice, iOSDevice);
            String parentSnipDirPath = Utils.concatPaths(this.scriptDirpath, Utils.getSnipsDirName());
            this.snipName = Utils.getRelativePath(snipPath, parentSnipDirPath);
            setAccessor(snipName);
        } catch (Exception ex) {
            // Any failure, including a missing viewer value that breaks unboxing in
            // transformSnipRectangle, becomes this message.
            setControllerMessage("Unable to save captured snip.");
        }
    }

    private static boolean isInsideDirectory(String baseDir, String path) {
        Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
        Path target = new File(path).getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Cuts the path at the last '/' after separators are unified, and creates the snip's parent
     * folders.
     */
    private void createSubDirectories(String snipPath) {
        snipPath = Utils.makePathOSIndependent(snipPath);
        int separatorIndex = snipPath.lastIndexOf('/');
        snipPath = snipPath.substring(0, separatorIndex);
        File parentDirectory = new File(snipPath);
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
    }

    // Maps the selection from iOS viewer coordinates to screenshot coordinates
    private void transformSnipRectangle(Rectangle rectangle) {
        // Applies only to iOS: subtract the screenshot origin, then scale. For example, an origin
        // of (10,20), ratio 2 and a selection of (110,220,50,40) give (200,400,100,80).
        if (!Utils.isBlankOrNull(iOSDevice)) {
            NativeObject valueObj = getIOSViewerDimensions(iOSDevice);
            if (valueObj != null) {
                double ratio = (Double) getValue("ratio", valueObj);
                int screenshotOriginX = (Integer) getValue("screenshotOriginX", valueObj);
                int screenshotOriginY = (Integer) getValue("screenshotOriginY", valueObj);
                rectangle.x -= screenshotOriginX;
                rectangle.y -= screenshotOriginY;
                rectangle.x = (int) (rectangle.x * ratio);
                rectangle.y = (int) (rectangle.y * ratio);
                rectangle.width = (int) (rectangle.width * ratio);
                rectangle.height = (int) (rectangle.height * ratio);
            }
        }
    }

    /**
     * Requests a screenshot through a snippet. While the session is playing, the image arrives
     * through the viewer and is polled up to 20 times, 500 ms apart. Otherwise the snippet result
     * has the form "<flag>__SAHIDELIMITER__<base64>".
     */
    private static void fetchIOSScreenshot(String snipPath, String deviceId) {
        boolean success = false;
        Player player = new Player();
        Session session = ModeManager.getInstance().getSession("IOS", deviceId);
        String step = "_sahi.mGetScreenshot()";
        String resultWithType = player.executeSnippet(session, step, "IOS", "", true);
        String delimiter = "__SAHIDELIMITER__";
        if (session.isPlaying()) {
            for (int attempt = 0; attempt < 20; attempt++) {
                String screenshot = session.getIOSViewerScreenshot();
                if (!screenshot.equals("")) {
                    ImageUtils.writeBase64EncodedImage(screenshot, snipPath);
                    success = true;
                    return;
                }
                Utils.sleep(500);
            }
        } else {
            // Only the literal flag "true" counts as success; the base64 part after the delimiter
            // is then written to snipPath.
            success = "true".equals(resultWithType.substring(0, resultWithType.indexOf(delimiter)));
            if (success) {
                String result = resultWithType.substring(resultWithType.indexOf(delimiter) + delimiter.length());
                ImageUtils.writeBase64EncodedImage(result, snipPath);
            }
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    private static Object getValue(String key, NativeObject nativeObj) {
        if (!nativeObj.containsKey(key)) return null;
        return nativeObj.get(key);
    }

    /**
     * For iOS, the full screenshot is first written to snipPath and then cropped unless width and
     * height are both -1; for other devices the region is captured directly. Both callers here
     * pass 100 percent scale.
     */
    public static void saveInSnipDir(Rectangle rectangle, String snipPath, int imageScalePercentage, boolean isDeleteOldSnip, String androidDevice, String iOSDevice) {
        if (isDeleteOldSnip) {
            Utils.deleteFile(snipPath);
        }

        if (!Utils.isBlankOrNull(iOSDevice)) {
            fetchIOSScreenshot(snipPath, iOSDevice);
            if (rectangle.width != -1 || rectangle.height != -1) {
                ImageUtils.takeSnapShot(snipPath, rectangle.x, rectangle.y, rectangle.width, rectangle.height, "png", imageScalePercentage, "iOS", null, null, false);
            }
        } else {
            ImageUtils.takeSnapShot(snipPath, rectangle.x, rectangle.y, rectangle.width, rectangle.height, "png", imageScalePercentage);
        }
    }

    /**
     * Sends a dimensions request and then polls every 500 ms for up to 30 seconds. The first
     * non-null reply decides the result: a "viewerDimensions" reply returns its value object, and
     * anything else stops polling. The method returns null on that stop or on timeout.
     */
    public static NativeObject getIOSViewerDimensions(String deviceId) {
        String msg = "{\"command\":\"sendViewerDimensions\"}";
        Session session = ModeManager.getInstance().getSession("IOS", deviceId);
        session.setMessageToIOSViewer(msg);
        String result = null;
        long timeout = 30000; // 30 seconds
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            Utils.sleep(500);
            result = session.getMessageFromIOSViewer();
            if (result == null) continue;
            NativeObject nativeObj = (NativeObject) RhinoJS.parseJSON(result);
            String cmd = (String) getValue("command", nativeObj);
            if ("viewerDimensions".equals(cmd)) {
                return (NativeObject) getValue("value", nativeObj);
            } else break;
        }
        return null;
    }
}
