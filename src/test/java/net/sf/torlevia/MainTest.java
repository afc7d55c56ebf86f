/*
 * Starts the real server once and sends commands to the configured port over HTTP, checking status
 * codes and bodies. It covers a command refused for lack of the licence, paths that resolve to no
 * command, and openImagesDir. For openImagesDir, the file named by XDG_OPEN_RECORD is expected to
 * end up holding the snips folder path.
 */
package net.sf.torlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.torlevia.config.Configuration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @BeforeAll
  static void start() throws Exception {
    // main returns once the server runs on its own threads, so the tests can send requests
    // straight away.
    Main.main(new String[0]);
  }

  private static HttpResponse<String> get(String command) throws Exception {
    URI uri = URI.create("http://localhost:" + Configuration.getServerPort() + "/" + command);
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void captureSnipIsRefusedWithoutTheLicence() throws Exception {
    HttpResponse<String> response = get("ImageIdentificationUI_captureSnip?isOCRSnip=true");
    assertEquals(500, response.statusCode());
    // Only the end of the body is checked, since the 500 body is the message of the command's
    // exception.
    assertTrue(response.body().endsWith("AI-Assist Add-on is not available"), response.body());
  }

  @Test
  void unknownCommandsAreNotFound() throws Exception {
    // The three misses are an unknown class, an unknown method and a path with no underscore, and
    // each one reaches the 404 branch.
    assertEquals(404, get("NoSuchClass_captureSnip").statusCode());
    assertEquals(404, get("ImageIdentificationUI_noSuchMethod").statusCode());
    assertEquals(404, get("ImageIdentificationUI").statusCode());
  }

  @Test
  void openImagesDirOpensTheSnipsFolder(@TempDir Path scriptDir) throws Exception {
    Path record = Path.of(System.getenv("XDG_OPEN_RECORD"));
    Files.deleteIfExists(record);
    String dir = URLEncoder.encode(scriptDir.toString(), StandardCharsets.UTF_8);
    HttpResponse<String> response = get("ImageIdentificationUI_openImagesDir?scriptDirPath=" + dir);
    assertEquals(200, response.statusCode());
    assertEquals("", response.body());
    // Polls up to 50 times at 100 ms, about 5 s, since the record may be written only after the
    // reply has arrived.
    for (int attempt = 0; attempt < 50 && !(Files.exists(record) && Files.size(record) > 0); attempt++) {
      Thread.sleep(100);
    }
    // trim drops a trailing line break from the record.
    assertEquals(scriptDir + "/snips", Files.readString(record).trim());
  }
}
