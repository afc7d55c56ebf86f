/*
 * Works out which stored snip is shown at the inherited point on the current screen. saveSnip
 * captures a full screenshot to a temp file, and identify then walks the script's snips directory
 * depth-first. For each candidate file, it finds every occurrence in that screenshot and takes the
 * first whose rectangle contains the point. The accessor becomes the file's path relative to the
 * snips directory, with "[n]" added when the point falls in occurrence n > 0; on failure a
 * controller message is set instead. saveSnip must run first, because matchImage reads snipPath.
 */
package net.sf.torlevia.image.matching;

import inco.sahi.util.ImageUtils;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.image.identification.ImageIdentification;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.util.Utils;

public class ImageMatchingIdentification extends ImageIdentification {
    private static final Logger logger = Logger.getLogger(ImageMatchingIdentification.class.getName());
    private static final String tempSnipFileName = "tempSahiSnipForIdentificaiton.png";
    private int imageIndex = 0;

    public ImageMatchingIdentification(String androidDevice, String iOSDevice, String scriptDirpath) {
        super(androidDevice, iOSDevice, scriptDirpath);
    }

    @Override
    protected void saveSnip() {
        // For an iOS device, a width and height of -1 tell saveInSnipDir to keep the whole
        // screenshot without cropping.
        Rectangle rectangle = new Rectangle(0, 0, -1, -1);
        snipPath = Utils.concatPaths(Configuration.getTempDir(), tempSnipFileName);
        ImageMatchingSnippingUtil.saveInSnipDir(rectangle, snipPath, 100, true, androidDevice, iOSDevice);
    }

    @Override
    protected void identify() {
        try {
            String parentSnipDirPath = Utils.concatPaths(scriptDirpath, Utils.getSnipsDirName());
            String matchedImage = matchImagesRecursively(new File(parentSnipDirPath));
            if(!Utils.isBlankOrNull(matchedImage)) {
                matchedImage = Utils.getRelativePath(matchedImage, parentSnipDirPath);
                if(imageIndex == 0){
                    setAccessor(matchedImage);
                } else {
                    // The index follows getAllMatchingRectangles' order, giving an accessor such
                    // as "buttons/ok.png[2]".
                    setAccessor(matchedImage+"["+imageIndex+"]");
                }
                return;
            }
        } catch(Exception e) {
            logger.info("Unable to identify saved snip for Image Recognition.");
            logger.fine(Utils.getStackTraceString(e));
        }
        setControllerMessage("Unable to identify saved snip for Image Recognition.");
    }

    /**
     * Returns the first match in listFiles order, descending into a subfolder before later
     * siblings. listFiles yields null on an I/O error, and the resulting exception is caught in
     * identify.
     */
    private String matchImagesRecursively(File folder) throws Exception {
        if(folder != null) {
            for (final File fileEntry : folder.listFiles()) {
                String matchedImage = "";
                if (fileEntry.isFile()) {
                    matchedImage = matchImage(fileEntry);
                } else if (fileEntry.isDirectory()) {
                    matchedImage = matchImagesRecursively(fileEntry);
                }
                if(!Utils.isBlankOrNull(matchedImage)) {
                    return matchedImage;
                }
            }
        }
        return null;
    }

    private String matchImage(File file) throws Exception {
        if(file != null) {
            Integer[] dimensionMain = ImageUtils.getImageHeightWidth(snipPath);

            // Skips non-snip files and the temp screenshot itself, which would otherwise match
            // itself.
            if(file.isFile() && file.getName().endsWith(SnippingUtils.snipFormat) && !file.getName().equals(tempSnipFileName)) {
                Integer[] dimensionSnip = ImageUtils.getImageHeightWidth(file.getPath());
                // If h2 <= h1 && w2 <= w1 i.e, h1 >= h2 && w1 >= w2
                if(dimensionSnip[0] <= dimensionMain[0] && dimensionSnip[1] <= dimensionMain[1]) {
                    ImageMatcher imageMatcher = new ImageMatcher(snipPath, file.getPath());
                    List<Rectangle> rectangleList = imageMatcher.getAllMatchingRectangles();
                    for(int index = 0; index < rectangleList.size(); index++){
                        Rectangle rectangle = rectangleList.get(index);
                        // Sets imageIndex as a side effect; Rectangle.contains excludes the right
                        // and bottom edges.
                        if(rectangle.contains(this.point)){
                            this.imageIndex = index;
                            return file.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return "";
    }
}
