/*
 * Finds where a smaller template image appears inside a larger screenshot. OpenCV template
 * matching proposes the best location, and a pixel-by-pixel check on AWT images then confirms it
 * within configured tolerances. An instance holds both paths, the loaded matrices, an optional
 * region of interest and the last match result. loadImages must fill the matrices before
 * processImage runs, and the location getters read whatever the latest processImage left behind.
 * getMatchingRectangle steps downward to reach the index-th occurrence, while
 * getAllMatchingRectangles recurses to the right of and below each match to collect every
 * occurrence.
 */
package net.sf.torlevia.image.matching;

import inco.sahi.util.ImageUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageMatcher {
    private static final Logger logger = Logger.getLogger(ImageMatcher.class.getName());

    /**
     * Root of the per-platform native libraries; extractNativeBinaryPath appends an OS- and
     * architecture-specific relative path to it.
     */
    private static final String NATIVE_LIBS_BASE_PATH = Utils.concatPaths(Configuration.getBaseDir(), "extlib", "opencv");

    public static final String IMAGE_MATCH_NAME = "imageformatch.png";
    public static final String MAIN_IMAGE_PATH = Utils.concatPaths(Configuration.getTempDir(), IMAGE_MATCH_NAME);

    private String mainImagePath;
    private String subImagePath;
    private Mat mainImage = new Mat();
    private Mat subImage = new Mat();
    private Point matchedLocation;
    /**
     * The default is squared difference, so the best candidate is the minimum of the score map
     * (see processImage).
     */
    private int matchMethod = Imgproc.TM_SQDIFF;
    /**
     * Search region in main-image pixel coordinates, or null for the whole image; matchedLocation
     * is relative to this region, so the getters add ROI.x and ROI.y back.
     */
    private Rect ROI;
    /**
     * Min/max of the normalized score map from the latest processImage; it stays null until
     * processImage has run, so isExactMatchForIdentification needs a prior run.
     */
    private Core.MinMaxLocResult mmr;
    JLabel imgDisplay = new JLabel();
    /**
     * Zero-based occurrence wanted by getMatchingRectangle: 0 returns the first match, 1 the next
     * confirmed match below it, and so on.
     */
    private int index;

    /**
     * Enabled by setting the debug system property to "true"; when on, the match is drawn and
     * shown in a window.
     */
    private final boolean DEBUG = "true".equals(System.getProperty("sahi.debug.imagematcher"));
    /**
     * Default tolerances, overwritten by the static initializer; negative arguments to
     * getMatchingRectangle fall back to these values.
     */
    private static int allowedPixelColorDifference = 0;
    private static double allowedPixelFailsPercent = 0;

    static {
        // Loading the OpenCV core library
        String arch = System.getProperty("os.arch");
        // The static block runs before any instance field initializer, so the native library is
        // loaded before the Mat fields are created.
        String library = extractNativeBinaryPath(arch);
        System.load(library);

        // loading properties with respect to image recognition
        allowedPixelFailsPercent = Configuration.getImageRecognitionPixelFailsPercent();
        allowedPixelColorDifference = Configuration.getImageRecognitionPixelColorDifference();
    }

    /**
     * Maps the OS and os.arch to a library path: Linux amd64 or aarch64, Mac x86_64, and Windows
     * 64-bit or otherwise 32-bit. For example, Windows with "amd64" contains "64" and gets x86_64,
     * while a blank arch gets x86_32. Combinations not listed, such as Mac with aarch64, leave the
     * path empty and throw.
     */
    private static String extractNativeBinaryPath(String arch) {
        String path = "";

        if (Utils.isLinux()) {
            if (arch.contains("amd64")) path = "linux/x86_64/libopencv_java.so";
            else if (arch.contains("aarch64")) path = "linux/ARMv8/libopencv_java.so";
        } else if (Utils.isMac()) {
            if (arch.contains("x86_64")) path = "mac/x86_64/libopencv_java.dylib";
        } else if (Utils.isWindows()) {
            if (!Utils.isBlankOrNull(arch) && arch.contains("64")) {
                path = "windows/x86_64/opencv_java.dll";
            } else {
                path = "windows/x86_32/opencv_java.dll";
            }
        }

        // If none of the above conditions are satisfied.....
        if (Utils.isBlankOrNull(path)) {
            String message = String.format("Operating system \"%s\" and architecture \"%s\" are not supported.", System.getProperty("os.name"), arch);
            throw new RuntimeException(message);
        }

        return Utils.concatPaths(NATIVE_LIBS_BASE_PATH, path);
    }

    /**
     * Uses both paths as given, with no snips-directory resolution or containment check; index
     * stays 0 and the method stays TM_SQDIFF.
     */
    public ImageMatcher(String mainImagePath, String subImagePath) {
        this.mainImagePath = mainImagePath;
        this.subImagePath = subImagePath;
    }

    /**
     * Resolves subImagePath under the script's snips directory; for example, "login/button" with
     * scriptDirpath "s" becomes s/<snips dir>/login/button.png.
     */
    public ImageMatcher(String mainImagePath, String subImagePath, int index, int matchMethod, String scriptDirpath) {
        this.mainImagePath = mainImagePath;

        File subImageFile = new File(subImagePath);
        if (subImageFile.isAbsolute()) {
            throw new RuntimeException("subImagePath cannot be absolute");
        }
        this.subImagePath = Utils.concatPaths(scriptDirpath, Utils.getSnipsDirName(), subImagePath);
        // A name such as "a.png.x" gets ".png" appended; a name ending in ".png" is left as is.
        if(!this.subImagePath.endsWith(".png")) this.subImagePath += ".png";
        // The check runs after ".png" is appended and uses normalized paths, so a name such as
        // "../x" that climbs out of the snips directory is rejected.
        if (!isInsideDirectory(Utils.concatPaths(scriptDirpath, Utils.getSnipsDirName()), this.subImagePath)) {
            throw new RuntimeException("subImagePath must stay inside the snips directory");
        }
        this.index = index;
        this.matchMethod = matchMethod;
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the prefix
     * test. Path.startsWith compares whole name elements, so "snips2/a" does not count as inside
     * "snips". The directory itself is rejected because the file must lie beneath it.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
        Path target = new File(path).getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * processImage crops with new Mat(mainImage, ROI), so the rectangle must lie within the main
     * image.
     */
    public void setRoi(int x, int y, int width, int height) {
        this.ROI = new Rect(x, y, width, height);
    }

    /**
     * Reloads both images from disk on every call, but keeps the current ROI.
     */
    public void run() throws Exception {
        loadImages();

        processImage();

        if (DEBUG)
            createJFrame();
    }

    private void createJFrame() {
        String title = "Source image; Control; Result image";
        JFrame frame = new JFrame(title);
        frame.setLayout(new GridLayout(1, 2));
        frame.add(imgDisplay);
        // Closing the debug window ends the whole JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Compares the bounds of the normalized score map from the latest processImage, so it must be
     * called after run.
     */
    public boolean isExactMatchForIdentification() {
        return mmr.minVal == 0.0 && mmr.maxVal == 1.0;
    }

    /**
     * The score map has (W-w+1) x (H-h+1) entries, each scoring the template with its top-left
     * corner at that cell; for example, a 100x50 search area and a 20x10 template give an 81x41
     * map.
     */
    private void processImage() {
        Mat result = new Mat();

        Mat croppedImage = null;
        if (ROI != null) {
            croppedImage = new Mat(mainImage, ROI);
        }

        // The template must fit inside the searched area; getAllMatchingRectangles checks this
        // before calling.
        Imgproc.matchTemplate(ROI == null ? mainImage : croppedImage, subImage, result, matchMethod);

        // Min-max normalization to 0..1 keeps the positions of the minimum and maximum, so the
        // chosen location is unaffected.
        Core.normalize(result, result, 0, 1, Core.NORM_MINMAX, -1, new Mat());
        mmr = Core.minMaxLoc(result);

        if (matchMethod == Imgproc.TM_SQDIFF || matchMethod == Imgproc.TM_SQDIFF_NORMED)
            matchedLocation = mmr.minLoc;      // For SQUARED DIFFERENCE matching, we take minimum value.
        else
            matchedLocation = mmr.maxLoc;       // For all other methods, we take maximum value.

        if (DEBUG) {
            // The opposite corner of the template's footprint; the rectangle is drawn in place
            // into the searched matrix.
            Point point = new Point(matchedLocation.x + subImage.cols(), matchedLocation.y + subImage.rows());
            Imgproc.rectangle(ROI == null ? mainImage : croppedImage, matchedLocation, point, new Scalar(0, 0, 0), 2, Imgproc.LINE_8, 0);
            Image tmpImg = toBufferedImage(ROI == null ? mainImage : croppedImage);
            ImageIcon icon = new ImageIcon(tmpImg);
            imgDisplay.setIcon(icon);
        }
    }

    /**
     * Copies the matrix bytes straight into the raster. One channel becomes gray, and more
     * channels become 3-byte BGR, which matches the channel order IMREAD_COLOR produces. For
     * example, a 20x10 three-channel matrix fills a 600-byte buffer.
     */
    public Image toBufferedImage(Mat mat) {
        int type = BufferedImage.TYPE_BYTE_GRAY;
        if (mat.channels() > 1) {
            type = BufferedImage.TYPE_3BYTE_BGR;
        }
        int bufferSize = mat.channels() * mat.cols() * mat.rows();
        byte[] pixels = new byte[bufferSize];
        mat.get(0, 0, pixels); // get all the pixels
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), type);
        final byte[] targetPixels = ((DataBufferByte) image.getRaster().getDataBuffer())
                .getData();
        System.arraycopy(pixels, 0, targetPixels, 0, pixels.length);
        return image;
    }

    /**
     * Returns the centre of the match in main-image coordinates, using integer halves. For
     * example, a match at (30,40) in a ROI starting at y 100 with a 21x10 template gives (40,145).
     */
    public java.awt.Point xgetMatchedLocation() {
        int matchedX = (int) matchedLocation.x + subImage.cols() / 2;
        int matchedY = (int) matchedLocation.y + subImage.rows() / 2;

        if (ROI != null) {
            matchedX += ROI.x;
            matchedY += ROI.y;
        }

        return new java.awt.Point(matchedX, matchedY);
    }

    public Rectangle getMatchingRectangle() throws Exception {
        return getMatchingRectangle(allowedPixelFailsPercent, allowedPixelColorDifference);
    }

    /**
     * Each pass matches, confirms the candidate by pixels, then narrows the ROI to the full-width
     * band below the confirmed match. Any unconfirmed pass returns null. The ROI stays set after
     * return, so a later run on the same instance searches only that band.
     */
    public Rectangle getMatchingRectangle(double allowedPixelFailsPercent, int allowedPixelColorDifference) throws Exception {
        AIAssistEnabled();
        Rectangle matchedRectangle = null;
        if (allowedPixelFailsPercent < 0) allowedPixelFailsPercent = ImageMatcher.allowedPixelFailsPercent;
        if (allowedPixelColorDifference < 0) allowedPixelColorDifference = ImageMatcher.allowedPixelColorDifference;

        int currentIndex = 0;
        do {
            run();

            // Only the single best-scoring candidate is checked, so if it fails the tolerance test
            // the search ends with null instead of trying the next-best location.
            if (isExactMatch(allowedPixelFailsPercent, allowedPixelColorDifference)) {
                java.awt.Point matchedLocation = getMatchedLocation();
                Dimension dimension = new Dimension(subImage.width(), subImage.height());
                // getMatchedLocation has already added the ROI offset, so this rectangle is in
                // full-image coordinates.
                matchedRectangle = new Rectangle(matchedLocation, dimension);
            } else {
                return null;
            }
            currentIndex++;

            // below code: switching ROI so that in the next iteration, mainImage is searched for imageToMatch.
            int yOffset = matchedRectangle.y + matchedRectangle.height;
            // A region below that is shorter than the snip, or empty, can't hold another match.
            if (currentIndex <= this.index && mainImage.height() - yOffset < subImage.height()) return null;
            setRoi(0, yOffset, mainImage.width(), mainImage.height() - yOffset);
        } while (currentIndex <= this.index);
        return matchedRectangle;
    }

    /**
     * Throws a checked Exception when the feature is disabled in configuration; both public search
     * entry points call it first, so nothing is loaded otherwise.
     */
    private void AIAssistEnabled() throws Exception {
        if (!Configuration.isAIAssistEnabled()) {
            throw new Exception("License for Sahi Pro AI-Assist Add-on is not available");
        }
    }

    public Rectangle getMatchedRectangle() {
        return new Rectangle(getMatchedLocation(), new Dimension(subImage.width(), subImage.height()));
    }

    /**
     * Returns the top-left of the match in full-image coordinates, with the double coordinates
     * truncated.
     */
    public java.awt.Point getMatchedLocation() {
        int matchedX = (int) matchedLocation.x;
        int matchedY = (int) matchedLocation.y;

        if (ROI != null) {
            matchedX += ROI.x;
            matchedY += ROI.y;
        }

        return new java.awt.Point(matchedX, matchedY);
    }

    public boolean isExactMatch() {
        return isExactMatch(allowedPixelFailsPercent, allowedPixelColorDifference);
    }

    /**
     * Reads the template file and a crop of the main image file at the candidate, sized like the
     * template, then compares them pixel by pixel. Any exception, including ImageIO.read returning
     * null for an unreadable file, is logged and yields false.
     */
    public boolean isExactMatch(double allowedPixelFailsPercent, int allowedPixelColorDifference) {
        java.awt.Point matchedLocation = getMatchedLocation();
        try {
            BufferedImage subImage = ImageIO.read(new File(subImagePath));
            // When the crop has exactly the template's size, findSubImage tries only offset (0,0).
            BufferedImage mainImage = ImageUtils.getBufferImage(mainImagePath, matchedLocation.x, matchedLocation.y, subImage.getWidth(), subImage.getHeight());
            return findSubImage(subImage, mainImage, allowedPixelFailsPercent, allowedPixelColorDifference);
        } catch (Exception e) {
            logger.info("Could not find exact match with image recognition");
            logger.fine(Utils.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Slides the template over img, column by column, and stops at the first acceptable offset; if
     * img is smaller than the template, the loop bounds go negative and the result is false.
     */
    private boolean findSubImage(BufferedImage subImage, BufferedImage img, double allowedPixelFailsPercent, int allowedPixelColorDifference) {
        int subWidth = subImage.getWidth();
        int subHeight = subImage.getHeight();
        int width = img.getWidth();
        int height = img.getHeight();

        // For example, 20x10 pixels at 5% gives (200/100.0)*5 = 10 allowed failures; the cast
        // truncates, so 2.5% of 30 pixels (0.75) allows 0.
        int allowedPixelFailsCount = (int)(((subWidth * subHeight)/100.0) * allowedPixelFailsPercent);

        int xOffsetMax = width - subWidth;
        for (int xOffset = 0; xOffset <= xOffsetMax; xOffset++) {
            int yOffsetMax = height - subHeight;
            for (int yOffset = 0; yOffset <= yOffsetMax; yOffset++) {
                if (subImageIsAtOffset(subImage, img, xOffset, yOffset,allowedPixelFailsCount, allowedPixelColorDifference)) {
                    return true;
                }
            }
        }

        // If the subImage was not found at all the offsets
        return false;
    }

    /**
     * Fails fast once the number of differing pixels exceeds the allowance, or when the template
     * would overrun img.
     */
    private boolean subImageIsAtOffset(BufferedImage subImage, BufferedImage img, int xOffset, int yOffset, int allowedPixelFailsCount, int allowedPixelColorDifference) {
        int width = img.getWidth();
        int height = img.getHeight();
        int subWidth = subImage.getWidth();
        int subHeight = subImage.getHeight();

        int actualPixelFailsCount = 0;

        for (int subImageX = 0; subImageX < subWidth; subImageX++) {
            if (xOffset + subImageX >= width) {
                return false;
            }

            for (int subImageY = 0; subImageY < subHeight; subImageY++) {
                if (yOffset + subImageY >= height) {
                    return false;
                }

                // Get the x,y RGB value from subImage
                int subImagePixel = subImage.getRGB(subImageX, subImageY);
                int r = (subImagePixel >> 16) & 0xFF;
                int g = (subImagePixel >> 8) & 0xFF;
                int b = (subImagePixel >> 0) & 0xFF;
                // Brightness as R+G+B in 0..765, ignoring alpha; different colours with equal sums
                // compare equal, as with (255,0,0) and (0,0,255).
                int subPixelSum = r + g + b;

                // Get the x,y RGB value from img
                int x = xOffset + subImageX;
                int y = yOffset + subImageY;
                int imgPixel = img.getRGB(x, y);
                r = (imgPixel >> 16) & 0xFF;
                g = (imgPixel >> 8) & 0xFF;
                b = (imgPixel >> 0) & 0xFF;
                int imgPixelSum = r + g + b;

                int colorDifference = Math.abs(subPixelSum - imgPixelSum);
                // The comparison is strict: sums of 300 and 310 count as a failing pixel with
                // tolerance 5 but pass with tolerance 10.
                if (colorDifference > allowedPixelColorDifference) {
                    actualPixelFailsCount++;
                    if(actualPixelFailsCount > allowedPixelFailsCount){
                        // More differing pixels than allowed at this offset
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Collects every matching region of the main image, searching right of and below each match.
    public List<Rectangle> getAllMatchingRectangles() throws Exception {
        // Checks the licence before any image is read.
        AIAssistEnabled();

        // Loading source and target image to be searched into source
        loadImages();

        // Setting the ROI to full main image
        setRoi(0, 0, mainImage.width(), mainImage.height());

        // Starting with searchBelow true lets the first match branch both right and below.
        return getAllMatchingRectangles(new ArrayList<Rectangle>(), true);
    }

    /**
     * Each confirmed match is added, then the strip to its right is searched without going further
     * down, then the full-width band below when searchBelow is true. In each region only the best
     * candidate is checked, so a failed check ends that branch. Recursion depth grows with the
     * number of matches.
     */
    private List<Rectangle> getAllMatchingRectangles(List<Rectangle> rectangleList, boolean searchBelow) throws Exception {

        // Stops when the ROI is smaller than the snip.
        if (ROI.height < subImage.height() || ROI.width < subImage.width()) {
            // matchTemplate needs the template to fit in the region, so a smaller region ends this
            // branch.
            return rectangleList;
        }

        processImage();

        Rectangle rectangle = null;
        // Uses the static default tolerances.
        if (isExactMatch()) {
            rectangle = getMatchedRectangle();
            rectangleList.add(rectangle);

            // The strip keeps the match's row and height and runs to the image's right edge; for
            // example, with width 800 and a match at x 100 of width 50, the ROI is (150, y, 650,
            // h). Passing false leaves the area below to the caller's full-width band.
            setRoi(rectangle.x + rectangle.width, rectangle.y, mainImage.width() - rectangle.x - rectangle.width, rectangle.height);
            rectangleList = getAllMatchingRectangles(rectangleList, false);

            if (searchBelow) {
                // For example, with height 500 and a match bottom at 130, the band below is (0,
                // 130, W, 370).
                setRoi(0, rectangle.y + rectangle.height, mainImage.width(), mainImage.height() - (rectangle.y + rectangle.height));
                rectangleList = getAllMatchingRectangles(rectangleList, true);
            }

        } else {
            return rectangleList;
        }

        return rectangleList;
    }

    /**
     * This method validates access to the main and sub image files and loads them.
     *
     * @throws Exception
     */
    private void loadImages() throws Exception {
        // Access is validated before existence, and the main image is tested first, so when both
        // files are missing the error names the main image.
        Utils.validateFileAccess(new File(mainImagePath));
        Utils.validateFileAccess(new File(subImagePath));

        if (new File(mainImagePath).exists()) {
            // IMREAD_COLOR yields 3-channel BGR even for grayscale or alpha PNGs, so both matrices
            // share the type matchTemplate expects.
            mainImage = Imgcodecs.imread(mainImagePath, Imgcodecs.IMREAD_COLOR);
            if (new File(subImagePath).exists()) {
                subImage = Imgcodecs.imread(subImagePath, Imgcodecs.IMREAD_COLOR);
            } else {
                throw new Exception("Can't read sub image.");
            }
        } else {
            throw new Exception("Can't read main image.");
        }
    }
}
