/*
 * Small static helpers for strings, paths, files, the operating system, logging, JSON and accessor
 * matching, shared across the program. writeFile logs an IOException instead of throwing it.
 * createDirectory and deleteFile do not report whether they succeeded.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;

public class Utils {
  private static final Logger logger = Logger.getLogger(Utils.class.getName());
  /**
   * Read once at class load and lower-cased, so the OS checks below match regardless of case; "Mac
   * OS X" becomes "mac os x".
   */
  private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

  /**
   * Blank here means only empty, so "  " is not blank.
   */
  public static boolean isBlankOrNull(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * With trim true, whitespace-only text such as "  " also counts as blank.
   */
  public static boolean isBlankOrNull(String s, boolean trim) {
    return s == null || (trim ? s.trim() : s).isEmpty();
  }

  /**
   * Joins the parts with one "/" between them, whatever slashes they carry; a leading "/" stays.
   */
  public static String concatPaths(String... paths) {
    // concatPaths("/home/", "/config", "x.properties") first joins to
    // "/home///config/x.properties", then collapses the run of slashes to
    // "/home/config/x.properties".
    return String.join("/", paths).replaceAll("/+", "/");
  }

  public static String getSnipsDirName() {
    return "snips";
  }

  public static boolean isMac() {
    return OS_NAME.contains("mac");
  }

  public static boolean isWindows() {
    return OS_NAME.contains("windows");
  }

  public static boolean isLinux() {
    return OS_NAME.contains("linux");
  }

  public static void createDirectory(String path) {
    // mkdirs also creates any missing parent folders, and an existing folder is left as it is.
    new File(path).mkdirs();
  }

  public static String makePathOSIndependent(String path) {
    return path.replace('\\', '/');
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again, so callers' loops or later blocking calls can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  public static String getStackTraceString(Throwable e) {
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * The path relative to base, with forward slashes.
   */
  public static String getRelativePath(String path, String base) {
    // Both paths are made absolute and normalized first, so relative inputs share one root; base
    // "/s" and path "/s/snips/x.png" give "snips/x.png".
    Path basePath = Path.of(base).toAbsolutePath().normalize();
    return makePathOSIndependent(basePath.relativize(Path.of(path).toAbsolutePath().normalize()).toString());
  }

  public static void deleteFile(String path) {
    new File(path).delete();
  }

  /**
   * Throws when the file exists but can't be read.
   */
  public static void validateFileAccess(File file) throws IOException {
    // A missing file passes; only a file that exists but can't be read throws.
    if (file.exists() && !file.canRead()) {
      throw new IOException("Can't read " + file.getPath());
    }
  }

  public static void writeFile(String text, String path, boolean append) {
    try {
      // CREATE makes a missing file. With append false, TRUNCATE_EXISTING clears old content, so a
      // shorter text leaves nothing behind.
      Files.writeString(Path.of(path), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
          append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    } catch (IOException e) {
      logger.warning(getStackTraceString(e));
    }
  }

  /**
   * Maps and lists as JSON; a null value is written as null.
   */
  public static String toJSON(Object object) {
    // serializeNulls keeps keys with null values as explicit nulls instead of dropping them.
    return new GsonBuilder().serializeNulls().create().toJson(object);
  }

  /**
   * An accessor written /pattern/ is a regular expression found in the text; any other accessor
   * must equal the text.
   */
  public static boolean isSahiRegexMatch(String text, String accessor) {
    // length > 1 treats a lone "/" as a plain accessor. find matches anywhere in the text, so
    // "/Sav/" matches "Save", and "//" becomes an empty pattern that matches any text.
    if (accessor.length() > 1 && accessor.startsWith("/") && accessor.endsWith("/")) {
      return Pattern.compile(accessor.substring(1, accessor.length() - 1)).matcher(text).find();
    }
    return accessor.equals(text);
  }
}
