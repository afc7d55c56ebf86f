package net.sf.torlevia.response;

/**
 * What a command answers: the body of the HTTP reply.
 */
public interface HttpResponse {
  String getBody();
}
