/*
 * Serves HTTP on the loopback address and turns each request path into a reflective call on a
 * command class. The part before the first underscore names a class in the command package, and
 * the rest names a public method taking an HttpRequest. handle makes a new instance for every
 * request, invokes the method and replies with the HttpResponse body as UTF-8 plain text. An
 * unresolved class or method gives 404, and any other failure gives 500 with the cause's message.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Serves HTTP on localhost at the configured port and runs /Class_method?params as the public
 * method(HttpRequest) of net.sf.torlevia.command.Class on a new instance.
 */
public class Main {
  private static final Logger logger = Logger.getLogger(Main.class.getName());
  private static final String COMMAND_PACKAGE = "net.sf.torlevia.command.";

  public static void main(String[] args) throws IOException {
    int port = Configuration.getServerPort();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", Main::handle);
    // Requests run in parallel, since a snip waits for the user.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    logger.info("Listening on http://localhost:" + port + "/");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    // substring(1) drops the leading slash; a bare "/" gives an empty command, which findCommand
    // answers as not found.
    String command = exchange.getRequestURI().getPath().substring(1);
    int status = 200;
    String body = "";
    try {
      Method method = findCommand(command);
      Object response = method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(),
          new HttpRequest(exchange));
      if (response instanceof HttpResponse) {
        body = ((HttpResponse) response).getBody();
      }
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      status = 404;
      body = "Unknown command: " + command;
    } catch (Exception e) {
      // Reflection wraps an exception thrown by the command, so its cause holds the message the
      // client sees.
      Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
      status = 500;
      body = Objects.toString(error.getMessage(), "");
      logger.warning(Utils.getStackTraceString(error));
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    // For HttpServer, -1 means no body is sent; 0 would instead mean a chunked body of unknown
    // length.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Method findCommand(String command) throws ClassNotFoundException, NoSuchMethodException {
    // Splits at the first underscore: "ImageIdentificationUI_captureSnip" gives class
    // ImageIdentificationUI and method captureSnip, and any later underscores stay in the method
    // name.
    int separator = command.indexOf('_');
    if (separator < 0) {
      throw new NoSuchMethodException(command);
    }
    Class<?> commandClass = Class.forName(COMMAND_PACKAGE + command.substring(0, separator));
    // getMethod finds only public methods, inherited ones included, whose single parameter is an
    // HttpRequest.
    return commandClass.getMethod(command.substring(separator + 1), HttpRequest.class);
  }
}
