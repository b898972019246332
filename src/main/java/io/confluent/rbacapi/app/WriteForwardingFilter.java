/*
 * A request is forwarded only when the store names a writer URL, the method is not GET, and the
 * whole request URI matches WRITE_PATH; anything else goes down the chain. A forwarded request is
 * sent through Jetty's HttpClient to the writer URL plus the same URI and query, carrying only the
 * Authorization header and the body. The writer's status, media type and body are then copied
 * back. init must start the client before any doFilter, and destroy stops it.
 */
package io.confluent.rbacapi.app;

import io.confluent.security.auth.metadata.AuthStore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpHeader;

/**
 * On a node that is not the writer, sends the writes of role bindings, of the cloud lifecycle
 * and of the cluster registry on to the writer's MDS, with the caller's credentials, and answers with its
 * response.
 */
public class WriteForwardingFilter implements Filter {

  /**
   * Matches URIs such as /security/1.0/principals/User:bob/roles/DeveloperRead/bindings,
   * /security/1.0/registry/clusters or /security/iam/v2/role-bindings/x. A URI with anything
   * before /security, such as a context path, does not match.
   */
  private static final Pattern WRITE_PATH = Pattern.compile(
      "/security/(iam/v2|[^/]+)/(principals/[^/]+/roles(/[^/]+)?(/bindings)?"
          + "|registry/clusters(/.+)?|cloudlifecycle/.+|role-bindings(/.+)?)");

  private final AuthStore authStore;
  /**
   * One client serves all requests; it is started in init and stopped in destroy.
   */
  private final HttpClient httpClient = new HttpClient();

  public WriteForwardingFilter(AuthStore authStore) {
    this.authStore = authStore;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    try {
      httpClient.start();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    // A null writer URL keeps every request local, whatever its path or method.
    String writerUrl = authStore.writerUrl();
    if (writerUrl == null || "GET".equals(request.getMethod())
        || !WRITE_PATH.matcher(request.getRequestURI()).matches()) {
      chain.doFilter(req, res);
      return;
    }
    String query = request.getQueryString();
    // The forwarded URL is the writer URL with the local URI appended, plus "?" and the query only
    // when one exists. Each call waits at most 60 seconds.
    Request forwarded = httpClient.newRequest(writerUrl + request.getRequestURI()
        + (query == null ? "" : "?" + query))
        .method(request.getMethod())
        .timeout(60, TimeUnit.SECONDS);
    String authorization = request.getHeader(HttpHeader.AUTHORIZATION.asString());
    if (authorization != null) {
      forwarded.header(HttpHeader.AUTHORIZATION, authorization);
    }
    // The whole body is read into memory. An empty body sends no content and no content type.
    byte[] body = request.getInputStream().readAllBytes();
    if (body.length > 0) {
      forwarded.content(new BytesContentProvider(body), request.getContentType());
    }
    HttpServletResponse response = (HttpServletResponse) res;
    try {
      // send blocks until the writer answers. Only the status, media type and body are copied
      // back, not other headers. Any failure, including the timeout, becomes a ServletException
      // naming the writer URL.
      ContentResponse answer = forwarded.send();
      response.setStatus(answer.getStatus());
      if (answer.getMediaType() != null) {
        response.setContentType(answer.getMediaType());
      }
      response.getOutputStream().write(answer.getContent());
    } catch (Exception e) {
      throw new ServletException("The write could not be forwarded to " + writerUrl, e);
    }
  }

  @Override
  public void destroy() {
    // Errors while stopping are ignored so that destroy always completes.
    try {
      httpClient.stop();
    } catch (Exception e) {
      // stopping anyway
    }
  }
}
