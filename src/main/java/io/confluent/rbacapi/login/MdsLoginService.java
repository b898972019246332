/*
 * Adapts a Kafka AuthenticateCallbackHandler to Jetty's LoginService. login packs the user name
 * and password into a NameCallback and a PlainAuthenticateCallback, runs the handler, and builds
 * an identity only if the handler marks the password authenticated. BearerAuthenticator also calls
 * identity directly for token users, so both login paths yield the same User:name principal.
 * passwordCallbackHandler supplies a handler backed by an in-memory user map.
 */
package io.confluent.rbacapi.login;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.servlet.ServletRequest;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.plain.internals.PlainServerCallbackHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks BASIC logins with a Kafka AuthenticateCallbackHandler (an LDAP or file user store).
 * The user identity's principal is the Kafka principal "User:name".
 */
public class MdsLoginService implements LoginService {

  private static final Logger log = LoggerFactory.getLogger(MdsLoginService.class);

  private final String realm;
  private final AuthenticateCallbackHandler callbackHandler;
  /**
   * Jetty may replace this through setIdentityService. identity uses whichever service is set at
   * call time.
   */
  private IdentityService identityService = new DefaultIdentityService();

  public MdsLoginService(String realm, AuthenticateCallbackHandler callbackHandler) {
    this.realm = realm;
    this.callbackHandler = callbackHandler;
  }

  /**
   * A callback handler that checks passwords against the given user names and passwords.
   */
  public static AuthenticateCallbackHandler passwordCallbackHandler(Map<String, String> users) {
    Map<String, Object> options = new HashMap<>();
    // Each user becomes a JAAS option "user_<name>" holding the password; for example, {u1: p1}
    // gives user_u1=p1. This is the form PlainServerCallbackHandler reads.
    users.forEach((user, password) -> options.put("user_" + user, password));
    PlainServerCallbackHandler handler = new PlainServerCallbackHandler();
    // The handler is set up as for the PLAIN mechanism, with one REQUIRED JAAS entry for
    // PlainLoginModule and an empty map of other configs.
    handler.configure(Collections.emptyMap(), "PLAIN", Collections.singletonList(
        new AppConfigurationEntry(PlainLoginModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)));
    return handler;
  }

  @Override
  public String getName() {
    return realm;
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    // A missing name or missing credentials fail without calling the handler. Returning null tells
    // Jetty the login failed.
    if (username == null || credentials == null) {
      return null;
    }
    PlainAuthenticateCallback passwordCallback =
        new PlainAuthenticateCallback(credentials.toString().toCharArray());
    try {
      // The user name is passed as the NameCallback's default name, which is where
      // LdapAuthenticateCallbackHandler looks first.
      callbackHandler.handle(new Callback[] {new NameCallback("username", username),
          passwordCallback});
    } catch (Exception e) {
      log.info("Login of {} failed", username, e);
      return null;
    }
    return passwordCallback.authenticated() ? identity(username) : null;
  }

  /**
   * The identity of an authenticated user: the Kafka principal "User:name".
   */
  public UserIdentity identity(String username) {
    Principal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username);
    // A read-only Subject holding only the principal and no credentials. The empty role array
    // gives the identity no Jetty roles.
    Subject subject = new Subject(true, Collections.singleton(principal),
        Collections.emptySet(), Collections.emptySet());
    return identityService.newUserIdentity(subject, principal, new String[0]);
  }

  @Override
  public boolean validate(UserIdentity user) {
    // Always true, so an identity that was already built is never rejected when it is revalidated.
    return true;
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService service) {
    this.identityService = service;
  }

  @Override
  public void logout(UserIdentity user) {
  }
}
