/*
 * Tests OCRReader against text drawn in a 40-point sans-serif font and written to the reader's
 * main image path. The tests cover the word list and boxes at two image scales, the accessor and
 * confidence rules of the private word lookup, the licence refusal, and the static word cache.
 * Because the cache is static, the after-each hook turns it off so cached words never carry into
 * the next test.
 */
package net.sf.torlevia.ocr;

import static net.sf.torlevia.ScreenHelper.drawText;
import static net.sf.torlevia.ScreenHelper.wordBox;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.torlevia.image.matching.ImageMatcher;
import net.sourceforge.tess4j.Word;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OCRReaderTest {
  private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 40);
  /**
   * Save appears twice, so the second occurrence, index 1, can be told apart from the first.
   */
  private static final String TEXT = "Alpha Save Beta Save";

  /**
   * Overwrites the one file every reader here reads, OCRReader.MAIN_IMAGE_PATH, with text drawn at
   * (30, 30) on a 900 by 120 image.
   */
  private static void screenshot(String text) throws Exception {
    ImageIO.write(drawText(900, 120, text, 30, 30, FONT), "png", new File(OCRReader.MAIN_IMAGE_PATH));
  }

  @AfterEach
  void dropCache() {
    OCRReader.setCache(false);
  }

  @Test
  void locateCallsRefuseWithoutTheLicence() throws Exception {
    screenshot(TEXT);
    OCRReader reader = new OCRReader("Save", null, null);
    // Without a licence, both reader calls and both matcher searches must throw. Only the
    // matcher's message is checked, for its "License for" prefix.
    assertThrows(Exception.class, reader::getPosition);
    assertThrows(Exception.class, reader::getOCRText);
    ImageMatcher matcher = new ImageMatcher(OCRReader.MAIN_IMAGE_PATH, OCRReader.MAIN_IMAGE_PATH);
    Exception refusal = assertThrows(Exception.class, matcher::getMatchingRectangle);
    assertTrue(refusal.getMessage().startsWith("License for"), refusal.getMessage());
    assertThrows(Exception.class, matcher::getAllMatchingRectangles);
  }

  @Test
  void wordsAreReadWithTheirBoxesAtEachImageScale() throws Exception {
    screenshot(TEXT);
    for (int scale : new int[] {100, 200}) {
      // The second argument is the image scale. At 200 the boxes must still come back in
      // screenshot pixels, since the same expected box is used for both scales.
      OCRReader reader = new OCRReader("Save", scale, null);
      // getOCRText and then getPosition read the same reader twice.
      for (int read = 1; read <= 2; read++) {
        List<Word> words = reader.getProcessedWordList();
        assertEquals(List.of("Alpha", "Save", "Beta", "Save"), words.stream().map(Word::getText).toList());
        // This is the box of the second Save, index 1, shifted by the drawing offset; words.get(3)
        // is that same word.
        Rectangle expected = wordBox(TEXT, "Save", 1, FONT);
        expected.translate(30, 30);
        Rectangle found = words.get(3).getBoundingBox();
        // Left and right edges must lie within 5 pixels of the expected box, and the found centre
        // must fall inside it. Top and bottom are bounded only through that centre check.
        assertTrue(Math.abs(found.x - expected.x) < 6 && Math.abs(found.getMaxX() - expected.getMaxX()) < 6
            && expected.contains(found.getCenterX(), found.getCenterY()), scale + "%, read " + read + ": " + found + " not at " + expected);
      }
    }
  }

  /**
   * Calls the private getWordPosition on a reader with scale 100 and 60.0 as the third argument.
   * Under these settings the 30-confidence word must be ignored, while the 90-confidence ones are
   * found.
   */
  private static Rectangle position(String accessor, List<Word> words) throws Exception {
    Method method = OCRReader.class.getDeclaredMethod("getWordPosition", List.class);
    method.setAccessible(true);
    return (Rectangle) method.invoke(new OCRReader(accessor, 100, 60.0), words);
  }

  @Test
  void wordPositionFollowsTheAccessorAndTheConfidence() throws Exception {
    Rectangle alpha = new Rectangle(0, 0, 10, 10);
    Rectangle save = new Rectangle(20, 0, 10, 10);
    Rectangle beta = new Rectangle(40, 0, 10, 10);
    Rectangle secondSave = new Rectangle(60, 0, 10, 10);
    List<Word> words = List.of(new Word("Alpha", 90, alpha), new Word("Save", 90, save), new Word("Beta", 90, beta),
        new Word("Save", 90, secondSave), new Word("Faint", 30, new Rectangle(80, 0, 10, 10)));
    // assertSame requires the very Rectangle from the list. Plain text takes the first match, [1]
    // takes the second occurrence counting from 0, and /.../ is a regular expression.
    assertSame(beta, position("Beta", words));
    assertSame(save, position("Save", words));
    assertSame(secondSave, position("Save[1]", words));
    assertSame(alpha, position("/^Al.ha$/", words));
    // Faint is rejected at confidence 30. Bete, one letter off, still finds Beta, while Zzzz finds
    // nothing.
    assertNull(position("Faint", words));
    assertSame(beta, position("Bete", words));
    assertNull(position("Zzzz", words));
  }

  @Test
  void cacheKeepsTheWordsUntilItIsTurnedOff() throws Exception {
    screenshot("Alpha");
    OCRReader.setCache(true);
    List<Word> cached = new OCRReader("Alpha", null, null).getProcessedWordList();
    screenshot("Omega");
    // With the cache on, the second reader gets the identical list even though both the screenshot
    // and the accessor changed. So the cache is shared by all readers and keyed on neither.
    assertSame(cached, new OCRReader("Omega", null, null).getProcessedWordList());
    OCRReader.setCache(false);
    // Once the cache is off, a fresh read sees the new screenshot.
    assertEquals("Omega", new OCRReader("Omega", null, null).getProcessedWordList().get(0).getText());
  }
}
