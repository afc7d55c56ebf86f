/*
 * Exercises ImageMatcher on random-noise images written to a temporary directory. A snip from one
 * seed is pasted into a background from another seed, so it is expected to match only where it was
 * pasted. The tests cover the best match and its tolerance overloads, the list of every copy, and
 * the constructor's checks on the snip path.
 */
package net.sf.torlevia.image.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageMatcherTest {
  @TempDir
  Path dir;

  /**
   * A fixed seed makes each image the same on every run; nextInt(0x1000000) picks any 24-bit RGB
   * colour for each pixel.
   */
  private static BufferedImage noise(int width, int height, long seed) {
    Random random = new Random(seed);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        image.setRGB(x, y, random.nextInt(0x1000000));
      }
    }
    return image;
  }

  /** A noise image holding the snip at each of the places; returns its path. */
  private String mainImage(BufferedImage snip, Rectangle... places) throws Exception {
    // The background uses seed 1 while the snips use seeds 2 and 3, so their pixels differ from
    // the background's.
    BufferedImage main = noise(300, 200, 1);
    for (Rectangle place : places) {
      main.getGraphics().drawImage(snip, place.x, place.y, null);
    }
    return save(main, "main.png");
  }

  private String save(BufferedImage image, String name) throws Exception {
    File file = dir.resolve(name).toFile();
    ImageIO.write(image, "png", file);
    return file.getPath();
  }

  @Test
  void findsTheSnipAndRefusesAChangedOneAtDefaultTolerances() throws Exception {
    BufferedImage snip = noise(40, 30, 2);
    Rectangle place = new Rectangle(120, 80, 40, 30);
    String main = mainImage(snip, place);
    ImageMatcher matcher = new ImageMatcher(main, save(snip, "snip.png"));
    matcher.run();
    assertTrue(matcher.isExactMatch());
    assertEquals(place, matcher.getMatchedRectangle());

    for (int x = 0; x < 6; x++) {
      // XOR with 0x080808 flips bit 3 of each channel. Each of the first six pixels of row 0
      // therefore moves by exactly 8 in red, green and blue, 24 in all.
      snip.setRGB(x, 0, snip.getRGB(x, 0) ^ 0x080808);
    }
    ImageMatcher changed = new ImageMatcher(main, save(snip, "changed.png"));
    changed.run();
    // The changed snip is still best placed at the same rectangle, but the default tolerances
    // reject it. Allowing 1 in the first argument, or 3 * 8 = 24 in the second, accepts it.
    assertEquals(place, changed.getMatchedRectangle());
    assertFalse(changed.isExactMatch());
    assertTrue(changed.isExactMatch(1, 0));
    assertTrue(changed.isExactMatch(0, 3 * 8));
  }

  @Test
  void allMatchesFindsEachCopyAndNoMore() throws Exception {
    BufferedImage snip = noise(30, 20, 3);
    Rectangle[] places = {new Rectangle(10, 10, 30, 20), new Rectangle(200, 10, 30, 20), new Rectangle(90, 150, 30, 20)};
    ImageMatcher matcher = new ImageMatcher(mainImage(snip, places), save(snip, "snip.png"));
    matcher.run();
    // The whole 300 by 200 image is the region of interest, so all three copies lie inside it.
    matcher.setRoi(0, 0, 300, 200);
    // The private two-argument overload is reached by reflection; OCRReaderTest expects the public
    // no-argument one to throw.
    Method search = ImageMatcher.class.getDeclaredMethod("getAllMatchingRectangles", List.class, boolean.class);
    search.setAccessible(true);
    // List equality demands the copies in the array's order, here the top row left to right and
    // then the lower one, with no extra rectangles.
    assertEquals(List.of(places), search.invoke(matcher, new ArrayList<Rectangle>(), true));
  }

  @Test
  void subImageMustBeARelativePathInsideTheSnips() {
    String main = dir.resolve("main.png").toString();
    String script = dir.toString();
    // An absolute snip path and one climbing out with .. are refused, while a relative path under
    // the snips is accepted even without an extension. No image file is written in this test.
    assertThrows(RuntimeException.class, () -> new ImageMatcher(main, dir.resolve("a.png").toString(), 0, 0, script));
    assertThrows(RuntimeException.class, () -> new ImageMatcher(main, "../a.png", 0, 0, script));
    new ImageMatcher(main, "login/a", 0, 0, script);
  }
}
