package inco.sahi.util;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.util.Utils;

/**
 * Screenshots, crops and resizing of images.
 */
public class ImageUtils {
  private static final Logger logger = Logger.getLogger(ImageUtils.class.getName());

  /**
   * Saves the whole screen; deleteOldFile first deletes the file at path.
   */
  public static void takeSnapShot(String path, String format, int scale, boolean deleteOldFile) {
    if (deleteOldFile) {
      Utils.deleteFile(path);
    }
    takeSnapShot(path, 0, 0, -1, -1, format, scale);
  }

  /**
   * Saves that region of the screen, resized to scale percent; a width or height of -1 means the
   * whole screen.
   */
  public static void takeSnapShot(String path, int x, int y, int width, int height, String format, int scale) {
    try {
      Rectangle region = new Rectangle(x, y, width, height);
      if (width == -1 || height == -1) {
        region = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
      }
      ImageIO.write(scale(new Robot().createScreenCapture(region), scale), format, new File(path));
    } catch (AWTException | IOException e) {
      logger.warning(Utils.getStackTraceString(e));
    }
  }

  /**
   * For type "iOS" the device's screenshot is already saved at path, and it is cropped to the
   * region in place; other types capture the region of the screen. The devices are not needed
   * for either.
   */
  public static void takeSnapShot(String path, int x, int y, int width, int height, String format, int scale,
      String type, String androidDevice, String iOSDevice, boolean deleteOldFile) {
    if (deleteOldFile) {
      Utils.deleteFile(path);
    }
    if (!"iOS".equals(type)) {
      takeSnapShot(path, x, y, width, height, format, scale);
      return;
    }
    try {
      ImageIO.write(scale(getBufferImage(path, x, y, width, height), scale), format, new File(path));
    } catch (IOException e) {
      logger.warning(Utils.getStackTraceString(e));
    }
  }

  /**
   * Reads the image and crops it to the region, clipped at its edges; a width or height of -1
   * reaches the image's edge.
   */
  public static BufferedImage getBufferImage(String path, int x, int y, int width, int height) throws IOException {
    BufferedImage image = ImageIO.read(new File(path));
    if (image == null) {
      throw new IOException("Can't read image " + path);
    }
    Rectangle region = new Rectangle(x, y, width == -1 ? image.getWidth() - x : width,
        height == -1 ? image.getHeight() - y : height);
    region = region.intersection(new Rectangle(image.getWidth(), image.getHeight()));
    return image.getSubimage(region.x, region.y, region.width, region.height);
  }

  public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
    BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = resized.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(image, 0, 0, width, height, null);
    graphics.dispose();
    return resized;
  }

  /**
   * @return the height and the width of the image.
   */
  public static Integer[] getImageHeightWidth(String path) throws IOException {
    BufferedImage image = ImageIO.read(new File(path));
    return new Integer[] {image.getHeight(), image.getWidth()};
  }

  public static void writeBase64EncodedImage(String base64, String path) {
    try {
      Files.write(Path.of(path), Base64.getDecoder().decode(base64));
    } catch (IOException | IllegalArgumentException e) {
      logger.warning(Utils.getStackTraceString(e));
    }
  }

  private static BufferedImage scale(BufferedImage image, int scale) {
    if (scale == 100) {
      return image;
    }
    return resizeImage(image, image.getWidth() * scale / 100, image.getHeight() * scale / 100);
  }
}
