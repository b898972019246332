/*
 * Authenticates Jetty requests. An Authorization header starting with "Bearer " in any letter case
 * is checked by the JwtProvider, and the returned name becomes a user identity through
 * MdsLoginService. Every other request falls through to BASIC handling in the parent class. A
 * rejected token answers 401 and ends the request.
 */
package io.confluent.rbacapi.login;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * Takes "Bearer" tokens of the MDS's JwtProvider, and BASIC logins as BasicAuthenticator does.
 */
public class BearerAuthenticator extends BasicAuthenticator {

  private static final String BEARER = "Bearer ";

  private final JwtProvider jwtProvider;
  private final MdsLoginService loginService;

  public BearerAuthenticator(JwtProvider jwtProvider, MdsLoginService loginService) {
    this.jwtProvider = jwtProvider;
    this.loginService = loginService;
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res,
                                        boolean mandatory) throws ServerAuthException {
    String header = ((HttpServletRequest) req).getHeader(HttpHeader.AUTHORIZATION.asString());
    // With ignoreCase true, "bearer " and "BEARER " also match. A missing header, or one such as
    // "Basic ...", goes to the BASIC path.
    if (header == null || !header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      return super.validateRequest(req, res, mandatory);
    }
    try {
      // The token is the text after the seven-character prefix, with spaces trimmed. The name that
      // authenticate returns becomes the principal User:name.
      String name = jwtProvider.authenticate(header.substring(BEARER.length()).trim());
      return new UserAuthentication(getAuthMethod(), loginService.identity(name));
    } catch (RuntimeException e) {
      try {
        ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
      } catch (IOException ioe) {
        throw new ServerAuthException(ioe);
      }
      return Authentication.SEND_FAILURE;
    }
  }
}
