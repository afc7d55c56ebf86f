package net.sf.torlevia.ocr;

import java.awt.Rectangle;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.image.matching.ImageMatchingSnippingUtil;
import net.sf.torlevia.util.Utils;

/**
 * Identifies the OCR text within a snipped selection of the screen.
 * <p>
 * Some variables are inherited from SnippingUtils
 * </p>
 */
public class OCRSnippingUtil extends SnippingUtils {

	private static final Logger logger = Logger.getLogger(OCRSnippingUtil.class.getName());
	private OCRReader ocrReader;

	public OCRSnippingUtil(String androidDevice, String iOSDevice) {
		super(androidDevice, iOSDevice);
	}

	/**
	 * @see net.sf.torlevia.image.identification.SnippingUtils#processSnip()
	 * Saves the captured screenshot in the SnipDirectory and reads the text in the selection
	 */
	@Override
	protected void processSnip() {
		try {
			Rectangle rectangle = new Rectangle(0, 0, -1, -1);
			String snipPath = Utils.concatPaths(Configuration.getTempDir(), OCRReader.IMAGE_OCR_NAME);
			ImageMatchingSnippingUtil.saveInSnipDir(rectangle, snipPath, 100, true, androidDevice, iOSDevice);
			// Only the area from the top of the screen down to the bottom edge of the selection is
			// loaded for OCR.
			int height = selectionBounds.y + selectionBounds.height;
			ocrReader = new OCRReader(0, 0, -1, height);
			// The selection is scaled after its unscaled bottom edge has been used to crop, so
			// that it matches the coordinates of the word boxes.
			scaleRectangle(selectionBounds);
			String ocrText = ocrReader.ocrIdentificationFromRectangle(selectionBounds);
			setAccessor(ocrText);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		// getAccessor is checked rather than a local value, so the message is also shown when an
		// exception stopped processing before setAccessor was called.
		if (Utils.isBlankOrNull(getAccessor())) setControllerMessage("Unable to find text with OCR");
	}
}
