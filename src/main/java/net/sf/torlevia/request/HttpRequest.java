package net.sf.torlevia.request;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * The parameters of a request, from its query and from a form in its body.
 */
public class HttpRequest {
  private final Map<String, String> parameters = new HashMap<>();

  public HttpRequest(HttpExchange exchange) throws IOException {
    addParameters(exchange.getRequestURI().getRawQuery());
    addParameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private void addParameters(String encoded) {
    if (encoded == null) return;
    for (String pair : encoded.split("&")) {
      if (pair.isEmpty()) continue;
      int separator = pair.indexOf('=');
      String name = separator < 0 ? pair : pair.substring(0, separator);
      String value = separator < 0 ? "" : pair.substring(separator + 1);
      parameters.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  /**
   * The decoded value, or null when the request doesn't hold the parameter.
   */
  public String getParameter(String name) {
    return parameters.get(name);
  }
}
