package net.sf.torlevia.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Settings of the program, read once from config/torlevia.properties under the base dir.
 */
public class Configuration {
  private static final Logger logger = Logger.getLogger(Configuration.class.getName());
  private static final Properties properties = new Properties();

  static {
    try (InputStream in = new FileInputStream(Utils.concatPaths(getBaseDir(), "config", "torlevia.properties"))) {
      properties.load(in);
    } catch (IOException e) {
      logger.warning(Utils.getStackTraceString(e));
    }
  }

  /**
   * The folder the program is started from.
   */
  public static String getBaseDir() {
    return System.getProperty("user.dir");
  }

  public static String getTempDir() {
    String tempDir = Utils.concatPaths(getBaseDir(), "temp");
    Utils.createDirectory(tempDir);
    return tempDir;
  }

  public static int getServerPort() {
    return Integer.parseInt(properties.getProperty("server.port", "9988"));
  }

  public static int getScreenScaling() {
    return Integer.parseInt(properties.getProperty("screen.scaling", "100"));
  }

  public static double getImageRecognitionPixelFailsPercent() {
    return Double.parseDouble(properties.getProperty("image.recognition.pixel.fails.percent", "0"));
  }

  public static int getImageRecognitionPixelColorDifference() {
    return Integer.parseInt(properties.getProperty("image.recognition.pixel.color.difference", "0"));
  }

  public static String getTesseractOCRIteratorLevel() {
    return properties.getProperty("tesseract.ocr.iterator.level", "word");
  }

  public static int getTesseractOCRImageScalePercentage() {
    return Integer.parseInt(properties.getProperty("tesseract.ocr.image.scale.percentage", "100"));
  }

  /**
   * On Tesseract's confidence scale of 0 to 100.
   */
  public static double getTesseractOCRConfidence() {
    return Double.parseDouble(properties.getProperty("tesseract.ocr.confidence", "60"));
  }

  /**
   * True writes the OCR log, config/tessdata/OCRImageText.txt.
   */
  public static boolean getTesseractOCRImageText() {
    return Boolean.parseBoolean(properties.getProperty("tesseract.ocr.image.text", "false"));
  }

  /**
   * The licence check of the AI-Assist add-on. No licence for it is part of this program, so it
   * answers false.
   */
  public static boolean isAIAssistEnabled() {
    return false;
  }
}
