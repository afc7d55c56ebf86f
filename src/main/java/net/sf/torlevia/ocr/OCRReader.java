/*
 * Crops the saved screenshot at MAIN_IMAGE_PATH into an in-memory image at construction, then
 * answers two kinds of query against it. getPosition and getOCRText require the AI-Assist
 * configuration and work from a word list. ocrIdentificationFromPoint and
 * ocrIdentificationFromRectangle turn a screen location into an accessor string that getPosition's
 * index syntax can read back. Every read goes through processImage, which scales and grayscales
 * the image into the shared engine file, reads it back and hands it to getOcrWordsData. An
 * optional static cache lets all instances reuse the first word list read after setCache(true).
 * Log output is written on background threads.
 */
package net.sf.torlevia.ocr;

import inco.sahi.util.ImageUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.JaroWinklerSimilarity;
import net.sf.torlevia.util.Utils;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.Word;

/**
 * Reads text from the OCR screenshot and locates words by accessor, point or rectangle.
 */
public class OCRReader extends OCREngine {

    private static final Logger logger = Logger.getLogger(OCRReader.class.getName());
    public static final String IMAGE_OCR_NAME = "imageforocr.png";
    /**
     * OCRIdentification saves its screenshot directly to this path, and OCRSnippingUtil builds the
     * same path from IMAGE_OCR_NAME, so readers constructed afterwards crop from that capture.
     */
    public static final String MAIN_IMAGE_PATH = Utils.concatPaths(Configuration.getTempDir(), IMAGE_OCR_NAME);
    /**
     * Holds the cropped, unscaled region. It stays null if loading threw in the constructor.
     */
    private BufferedImage image;
    private Double requiredConfidence;
    private int imageScalePercentage;
    private String ocrAccessor;
    /**
     * Static, so setCache affects every reader in the process, not only the instance that calls
     * it.
     */
    private static boolean isCache;
    /**
     * Filled by whichever reader first reads while caching is on, whatever its region, scale or
     * level. Later readers get that same list until setCache(false).
     */
    private static List<Word> cachedWords;

    public OCRReader(String ocrAccessor, Integer imageScalePercentage, Double requiredConfidence) {
        this(0, 0, -1, -1, ocrAccessor, imageScalePercentage, requiredConfidence);
    }

    public OCRReader(String ocrAccessor, Integer imageScalePercentage, Double requiredConfidence, String iteratorLevel) {
        this(ocrAccessor, imageScalePercentage, requiredConfidence);
        setIteratorLevel(iteratorLevel);
    }

    /**
     * Matching is case-insensitive, so "PARA" selects paragraphs. A null or unrecognized value
     * leaves the level chosen from configuration.
     */
    private void setIteratorLevel(String iteratorLevel) {
        if (iteratorLevel != null) {
            logger.fine("Setting iterator level for OCR to " + iteratorLevel + ".");
            if ("word".equalsIgnoreCase(iteratorLevel)) {
                level = TessPageIteratorLevel.RIL_WORD;
            } else if ("line".equalsIgnoreCase(iteratorLevel)) {
                level = TessPageIteratorLevel.RIL_TEXTLINE;
            } else if ("para".equalsIgnoreCase(iteratorLevel)) {
                level = TessPageIteratorLevel.RIL_PARA;
            }
        }
    }

    public OCRReader(int x, int y, int width, int height) {
        this(x, y, width, height, null, null, null);
    }

    /**
     * Null scale or confidence falls back to the configured defaults. A failure to crop the
     * screenshot is only logged, so construction always succeeds.
     */
    public OCRReader(int x, int y, int width, int height, String ocrAccessor, Integer imageScalePercentage, Double requiredConfidence) {
        this.imageScalePercentage = (imageScalePercentage == null) ? defaultImageScalePercentage : imageScalePercentage;
        this.requiredConfidence = (requiredConfidence == null) ? defaultRequiredConfidence : requiredConfidence;
        this.ocrAccessor = ocrAccessor;
        try {
            image = ImageUtils.getBufferImage(MAIN_IMAGE_PATH, x, y, width, height);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Passes "" as the accessor and applies the iterator level after the delegating constructor,
     * so it overrides the configured level.
     */
    public OCRReader(String iteratorLevel, Integer imageScalePercentage, Double requiredConfidence, int x, int y, int width, int height) {
        this(x, y, width, height, "", imageScalePercentage, requiredConfidence);
        setIteratorLevel(iteratorLevel);
    }

    /**
     * Gets the position(rectangle) of the OCR text.
     * 
     * @return position of the OCR text.
     */
    public Rectangle getPosition() throws Exception {
        // Checked before any OCR work, so a disabled add-on never touches the image files.
        AIAssistEnabled();
        List<Word> words = getProcessedWordList();
        return getWordPosition(words);
    }

    /**
     * Gets the recognized texts of OCR.
     * 
     * @return recognized texts.
     */
    public String getOCRText() throws Exception {
        AIAssistEnabled();
        List<Word> words = getProcessedWordList();
        List<String> wordsList = new ArrayList<String>();
        for (Word word : words) {
            wordsList.add(word.getText());
        }
        // Texts keep recognition order and are returned as a JSON array string via Utils.toJSON.
        return Utils.toJSON(wordsList);
    }

    private void AIAssistEnabled() throws Exception {
        if (!Configuration.isAIAssistEnabled()) {
            throw new Exception("License for Sahi Pro AI-Assist Add-on is not available");
        }
    }

    /**
     * With caching on, the first call recognizes and stores the list; later calls, from any
     * instance, return it without reading the image again.
     */
    List<Word> getProcessedWordList() throws FileNotFoundException, IOException {
        writeOutputToLogsFile("==================================================================REGEX : " + ocrAccessor + "==================================================================");
        List<Word> words;
        if (isCache) {
            if (cachedWords == null) cachedWords = getWordDataFromImage();
            words = cachedWords;
        } else words = getWordDataFromImage();
        writeOCROutputToLogsFileThread(words);
        return words;
    }

    List<Word> getWordDataFromImage() throws FileNotFoundException, IOException {
        return getWordDataFromImage(fileName);
    }

    /**
     * processImage always writes to the static engine path, whatever path is passed here, and this
     * method then reads from the given path.
     */
    List<Word> getWordDataFromImage(String fileName) throws FileNotFoundException, IOException {
        processImage();
        BufferedImage processedImage;
        try (FileInputStream in = new FileInputStream(fileName)) {
            processedImage = ImageIO.read(in);
        }
        return getOcrWordsData(processedImage, imageScalePercentage);
    }

    private void processImage() throws IOException {
        // Example: at 200 percent, an 800x600 image becomes 1600x1200, and the word boxes are
        // later scaled back using the same percentage. The field keeps the unscaled image, so a
        // second read scales it only once.
        BufferedImage scaledImage = image;
        // Integer division truncates. Example: a 333-pixel width at 150 percent gives 499.
        if (imageScalePercentage != 100) {
            int h = image.getHeight() * imageScalePercentage / 100;
            int w = image.getWidth() * imageScalePercentage / 100;
            scaledImage = ImageUtils.resizeImage(image, w, h);
        }

        // Convert to grayscale and save for OCR
        BufferedImage processedImage = new BufferedImage(scaledImage.getWidth(), scaledImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphic = processedImage.createGraphics();
        // Drawing into a TYPE_BYTE_GRAY target converts the colors to 8-bit gray, which fixes the
        // one byte per pixel that getOcrWordsData computes.
        graphic.drawImage(scaledImage, 0, 0, null);
        graphic.dispose();
        // Overwrites the single shared file on each read, so readers running at the same time
        // share it.
        ImageIO.write(processedImage, "png", new File(fileName));
    }

    /**
     * Always recognizes afresh, ignoring the cache. On any failure it returns an empty map, so
     * ocrIdentification then returns null.
     */
    private Map<String, List<Word>> getWordsMapFromCoordinate() {
        Map<String, List<Word>> map = new HashMap<String, List<Word>>();

        try {
            List<Word> words = getWordDataFromImage();
            writeOCROutputToLogsFileThread(words);
            map = getMapFromWordsData(words);
        } catch (Exception e) {
            logger.info("Could not get words data from the screenshot");
            logger.fine(Utils.getStackTraceString(e));
        }
        return map;
    }

    private Map<String, List<Word>> getMapFromWordsData(List<Word> wordsList) {
        Map<String, List<Word>> map = new HashMap<String, List<Word>>();
        for (Word ocrWord : wordsList) {
            String text = ocrWord.getText().trim();
            if (Utils.isBlankOrNull(text)) continue;
            addValues(map, ocrWord);
        }
        return map;
    }

    /**
     * Keys use the untrimmed text. Each list keeps recognition order, so a word's list position is
     * its occurrence number among identical texts.
     */
    private void addValues(Map<String, List<Word>> map, Word ocrWord) {
        List<Word> tempList = null;
        String key = ocrWord.getText();
        if (map.containsKey(key)) {
            tempList = map.get(key);
            if (tempList == null) tempList = new ArrayList<Word>();
            tempList.add(ocrWord);
        } else {
            tempList = new ArrayList<Word>();
            tempList.add(ocrWord);
        }
        map.put(key, tempList);
    }

    /***
     * Matches an accessor with a trailing index, e.g. text[2], to select the indexed occurrence
     */
    private static Pattern patternToMatchIndex = Pattern.compile("^(.*)\\[([0-9]+)\\]$");

    /**
     * Example: the accessor "Login[1]" becomes "Login" with index 1, so the second word matching
     * "Login" is chosen. Digits too large for an int parse to index 0.
     */
    private Rectangle getWordPosition(List<Word> words) {
        int index = 0;
        String indexStr = "";
        Matcher m = patternToMatchIndex.matcher(ocrAccessor);
        if (m.find()) {
            // The field is overwritten with the accessor minus its index suffix.
            ocrAccessor = m.group(1);
            indexStr = m.group(2);
            if (indexStr != null && !indexStr.isEmpty()) try {
                index = Integer.parseInt(indexStr);
            } catch (NumberFormatException ne) {
                index = 0;
            }
        }
        int checkIndex = 0;
        int accessorLength = ocrAccessor.length();
        Map<String, Rectangle> predictableWords = new HashMap<String, Rectangle>();
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            String ocrWord = word.getText().trim();
            if (Utils.isBlankOrNull(ocrWord)) continue;
            Rectangle rectangle = word.getBoundingBox();
            // Only words as long as the accessor are fallback candidates. A repeated text keeps
            // the box of its last occurrence.
            if (accessorLength == ocrWord.length()) predictableWords.put(ocrWord, rectangle);
            if (Utils.isSahiRegexMatch(ocrWord, ocrAccessor)) {
                // Once the indexed match is found, a confidence below requiredConfidence returns
                // null without trying the similarity fallback.
                if (checkIndex == index) {
                    if (word.getConfidence() >= requiredConfidence) return rectangle;
                    else return null;
                } else checkIndex++;
            }
        }
        // Reached only when fewer matches exist than the index needs.
        return JaroWinklerSimilarity.findMatchingWord(predictableWords, ocrAccessor);
    }

    /**
     * Runs the formatting on its own thread, which in turn starts another thread for the file
     * write.
     */
    private void writeOCROutputToLogsFileThread(final List<Word> words) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeOCROutputToLogsFile(words);
            }
        }).start();
    }

    private void writeOCROutputToLogsFile(List<Word> words) {
        // Returns before formatting when image-text logging is off. writeOutputToLogsFile checks
        // the same setting again for callers that reach it directly.
        if (!Configuration.getTesseractOCRImageText()) return;
        StringBuffer sb = new StringBuffer();
        for (Word word : words) {
            Rectangle rect = word.getBoundingBox();
            String printText = String.format("%s [Confidence: %f Bounding box: %d %d %d %d]", word.getText(), word.getConfidence(), rect.x, rect.y, rect.width, rect.height);
            sb.append(printText + "\r\n");
        }
        writeOutputToLogsFile(sb.toString());
    }

    private void writeOutputToLogsFile(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!Configuration.getTesseractOCRImageText()) return;
                // Each call appends, so the header and the word list of a read both stay.
                Utils.writeFile(text + "\r\n", logsPath, true);
            }
        }).start();
    }

    public String ocrIdentificationFromRectangle(Rectangle fromRectangle) {
        return ocrIdentification(fromRectangle, null);
    }

    public String ocrIdentificationFromPoint(Point fromPoint) {
        return ocrIdentification(null, fromPoint);
    }

    /**
     * Exactly one argument is expected to be non-null. HashMap iteration order is unspecified, so
     * when several words hit the location, which one is returned is not fixed.
     */
    private String ocrIdentification(Rectangle fromRectangle, Point fromPoint) {
        boolean isRectangle = (fromRectangle != null);
        boolean isPoint = (fromPoint != null);
        try {
            Map<String, List<Word>> wordsData = getWordsMapFromCoordinate();
            for (Map.Entry<String, List<Word>> entry : wordsData.entrySet()) {
                List<Word> ocrTextList = entry.getValue();
                for (int i = 0; i < ocrTextList.size(); i++) {
                    Word word = ocrTextList.get(i);
                    Rectangle ocrRectangle = word.getBoundingBox();
                    // For rectangles, overlap in either direction or any intersection counts. For
                    // points, the point must lie inside the word's box.
                    if ((isRectangle && (ocrRectangle.contains(fromRectangle) || fromRectangle.contains(ocrRectangle) || ocrRectangle.intersects(fromRectangle))) || (isPoint && ocrRectangle.contains(fromPoint))) {
                        String ocrText = word.getText();
                        // Example: the third "OK" in its list yields "OK[2]", which
                        // getWordPosition reads back as index 2.
                        if (i > 0) {
                            ocrText = ocrText + "[" + i + "]";
                            return ocrText;
                        }
                        Matcher m = patternToMatchIndex.matcher(ocrText);
                        // A first occurrence whose text itself ends in brackets, such as
                        // "Item[3]", becomes "Item[3][0]". The greedy pattern then strips only
                        // "[0]" and keeps "Item[3]" as the accessor.
                        if (m.find()) ocrText = ocrText + "[0]";
                        return ocrText;
                    }
                }
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Turning caching off drops the stored list, so the next read recognizes afresh.
     */
    public static void setCache(boolean cache) {
        isCache = cache;
        if (!isCache) {
            cachedWords = null;
        }
    }
}
