/*
 * A command's reply whose body is fixed when it is constructed.
 */
package net.sf.torlevia.response;

public class SimpleHttpResponse implements HttpResponse {
  private final String body;

  public SimpleHttpResponse(String body) {
    this.body = body;
  }

  @Override
  public String getBody() {
    return body;
  }
}
