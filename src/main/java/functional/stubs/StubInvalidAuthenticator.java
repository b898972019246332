/*
 * Wraps HTTP Basic authentication so that a request whose credentials authenticate still fails
 * unless the user name is in the valid-user list. For any other authenticated user it throws an
 * unchecked exception carrying AUTH_EXCEPTION_MESSAGE instead of returning a failure result, so
 * tests can match on that message.
 */
package functional.stubs;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

public class StubInvalidAuthenticator extends BasicAuthenticator {

  public static final String AUTH_EXCEPTION_MESSAGE = "dummy exception";

  private final List<String> invalidUsers;
  private final List<String> validUsers;

  public StubInvalidAuthenticator(List<String> invalidUsers, List<String> validUsers) {
    this.invalidUsers = invalidUsers;
    this.validUsers = validUsers;
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
    Authentication auth = super.validateRequest(req, res, mandatory);
    // Challenges, missing credentials and other non-user results pass through untouched; only a
    // successfully authenticated user reaches the list check below.
    if (!(auth instanceof UserAuthentication)) {
      return auth;
    }
    UserIdentity user = ((UserAuthentication) auth).getUserIdentity();
    final String name = user.getUserPrincipal().getName();
    if (validUsers.contains(name)) {
      return auth;
    } else {
      throw new RuntimeException(AUTH_EXCEPTION_MESSAGE);
    }
  }
}
