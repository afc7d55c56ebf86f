package net.sf.torlevia.ocr;

import java.awt.Rectangle;
import java.util.logging.Logger;

import net.sf.torlevia.image.identification.ImageIdentification;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.image.matching.ImageMatchingSnippingUtil;
import net.sf.torlevia.util.Utils;

/**
 * Parses image based on location of image and identifies the words based on point(x,y)
 * <p>
 * Inherits ImageIdentification.
 * </p>
 * Some variables are inherited from ImageIdentification
 */
public class OCRIdentification extends ImageIdentification {

    private static final Logger logger = Logger.getLogger(OCRIdentification.class.getName());

    private static int heightMargin = 50;
    private OCRReader ocrReader;

    public OCRIdentification(String androidDevice, String iOSDevice) {
        super(androidDevice, iOSDevice, null);
    }

    /**
     * Saves the screenshot to the OCR image path and prepares a reader for the area above and
     * slightly below the captured point.
     */
    @Override
    protected void saveSnip() {
        try {
            // A width and height of -1 are passed here to capture the whole screen.
            Rectangle rectangle = new Rectangle(0, 0, -1, -1);
            snipPath = OCRReader.MAIN_IMAGE_PATH;
            ImageMatchingSnippingUtil.saveInSnipDir(rectangle, snipPath, 100, true, androidDevice, iOSDevice);
            // The reader reads from the top of the screenshot down to heightMargin pixels below
            // the point, so text just under the point is still included.
            int height = point.y + heightMargin;
            ocrReader = new OCRReader(0, 0, -1, height);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * @see net.sf.torlevia.image.identification.ImageIdentification#identify() Identify the word
     *      at the captured point.
     */
    @Override
    protected void identify() {
        String ocrText = null;
        try {
            // The point is scaled before the lookup so that it is in the same coordinate space as
            // the OCR word boxes.
            SnippingUtils.scalePoint(point);
            ocrText = ocrReader.ocrIdentificationFromPoint(point);
            setAccessor(ocrText);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        // ocrText stays null if an exception is thrown, so the failure message is shown in that
        // case as well.
        if (Utils.isBlankOrNull(ocrText)) {
            setControllerMessage("Unable to find text with OCR");
        }
    }
}
