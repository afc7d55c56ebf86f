/*
 * Runs Tesseract through tess4j on a BufferedImage and turns each recognized element at the
 * current iterator level into a Word holding its text, confidence and bounding box. The static
 * paths under config/tessdata are shared by every instance and by the OCRReader subclass: one is
 * the working image that OCRReader writes before recognition, and the other is the OCR text log.
 * The level field starts from configuration and can be overridden by subclasses before
 * getOcrWordsData is called. A native handle is created, used and deleted within each call, so no
 * Tesseract state is kept between calls.
 */
package net.sf.torlevia.ocr;

import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.image.identification.SnippingUtils;
import net.sf.torlevia.util.Utils;
import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;
import net.sourceforge.tess4j.util.ImageIOHelper;

public class OCREngine {

    private static final Logger logger = Logger.getLogger(OCREngine.class.getName());
    /**
     * Computed once at class initialization from the configured base directory. Both the engine
     * init and the log and image paths below are built from it.
     */
    public static String TESSERACT_DATA_PATH = Utils.concatPaths(Configuration.getBaseDir(), "config", "tessdata");
    protected static String logsPath = Utils.concatPaths(TESSERACT_DATA_PATH, "OCRImageText.txt");
    protected static String fileName = Utils.concatPaths(TESSERACT_DATA_PATH, "TesseractImage.png");
    /**
     * The configured iterator level "line" selects text lines; any other value falls back to
     * words, the same levels that setIteratorLevel in OCRReader sets.
     */
    protected int level = (Configuration.getTesseractOCRIteratorLevel().equals("line")) ? TessPageIteratorLevel.RIL_TEXTLINE : TessPageIteratorLevel.RIL_WORD;
    /**
     * Used by OCRReader when a constructor is given a null scale.
     */
    protected static int defaultImageScalePercentage = Configuration.getTesseractOCRImageScalePercentage();
    /**
     * Used by OCRReader when a constructor is given a null confidence.
     */
    protected static double defaultRequiredConfidence = Configuration.getTesseractOCRConfidence();

    /**
     * Recognizes the whole image and returns one Word per non-blank element at the current level,
     * each box passed with scale to SnippingUtils.scaleRectangle. Any exception ends the scan
     * early rather than propagating.
     */
    protected final List<Word> getOcrWordsData(BufferedImage image, int scale) {
        List<Word> wordsList = new ArrayList<Word>();
        ITessAPI.TessBaseAPI handle = null;
        try {
            String language = "eng";
            ByteBuffer buf = ImageIOHelper.convertImageData(image);
            // Example: for the TYPE_BYTE_GRAY image OCRReader writes, pixel size is 8, so bytespp
            // is 1 and an 800-pixel-wide row gives bytespl of 800.
            int bpp = image.getColorModel().getPixelSize();
            int bytespp = bpp / 8;
            int bytespl = (int) Math.ceil(image.getWidth() * bpp / 8.0);
            handle = TessAPI1.TessBaseAPICreate();
            // Loads the "eng" language data from the tessdata directory. It must precede the mode,
            // image and variable calls on the handle.
            TessAPI1.TessBaseAPIInit3(handle, TESSERACT_DATA_PATH, language);
            // The page segmentation mode is set before recognition; the same value is used in
            // xgetOcrWordsData.
            TessAPI1.TessBaseAPISetPageSegMode(handle, TessPageSegMode.PSM_AUTO_ONLY);
            TessAPI1.TessBaseAPISetImage(handle, buf, image.getWidth(), image.getHeight(), bytespp, bytespl);
            TessAPI1.TessBaseAPISetVariable(handle, "user_defined_dpi", "300");
            TessAPI1.TessBaseAPISetVariable(handle, "debug_file", Utils.concatPaths(TESSERACT_DATA_PATH, "log.txt"));
            TessAPI1.TessBaseAPIRecognize(handle, null);

            ITessAPI.TessResultIterator ri = TessAPI1.TessBaseAPIGetIterator(handle);
            ITessAPI.TessPageIterator pi = TessAPI1.TessResultIteratorGetPageIterator(ri);
            // The page iterator shares position with the result iterator, so advancing pi also
            // moves ri to the next element.
            TessAPI1.TessPageIteratorBegin(pi);
            do {
                Pointer ptr = TessAPI1.TessResultIteratorGetUTF8Text(ri, level);
                // The native text is copied into a Java string before TessDeleteText frees it;
                // reading ptr after the delete is not allowed.
                String word = ptr.getString(0L);
                TessAPI1.TessDeleteText(ptr);
                float confidence = TessAPI1.TessResultIteratorConfidence(ri, level);
                IntBuffer leftB = IntBuffer.allocate(1);
                IntBuffer topB = IntBuffer.allocate(1);
                IntBuffer rightB = IntBuffer.allocate(1);
                IntBuffer bottomB = IntBuffer.allocate(1);
                // The native call writes one int into each buffer; get() then reads index 0
                // because the buffer position is still 0.
                TessAPI1.TessPageIteratorBoundingBox(pi, level, leftB, topB, rightB, bottomB);
                int left = leftB.get();
                int top = topB.get();
                int right = rightB.get();
                int bottom = bottomB.get();
                if (Utils.isBlankOrNull(word, true))
                    continue;
                // Tesseract gives corners, while Rectangle takes width and height. Example: left
                // 10, right 60, top 5, bottom 25 becomes (10, 5, 50, 20).
                Rectangle rectangle = new Rectangle(left, top, right - left, bottom - top);
                SnippingUtils.scaleRectangle(rectangle, scale);
                Word ocrWord = new Word(word, confidence, rectangle);
                wordsList.add(ocrWord);
            } while (TessAPI1.TessPageIteratorNext(pi, level) == ITessAPI.TRUE);
            TessAPI1.TessResultIteratorDelete(ri);
            // If an exception is thrown, the catch logs it and returns the items collected so far;
            // the handle is deleted on both paths.
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            if (handle != null) TessAPI1.TessBaseAPIDelete(handle);
        }
        return wordsList;
    }

    /**
     * This uses the high-level Tesseract wrapper at word level, and it applies neither the
     * configured iterator level nor any rectangle scaling.
     */
    protected static List<Word> xgetOcrWordsData(BufferedImage bufferedImage, int scale) {
        ITesseract instance = new Tesseract();
        instance.setDatapath(TESSERACT_DATA_PATH);
        instance.setPageSegMode(TessPageSegMode.PSM_AUTO_ONLY);
        instance.setTessVariable("user_defined_dpi", "300");
        instance.setLanguage("eng");
        return instance.getWords(bufferedImage, TessPageIteratorLevel.RIL_WORD);
    }
}
