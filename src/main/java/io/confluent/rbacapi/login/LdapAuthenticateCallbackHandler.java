/*
 * Serves Kafka's PLAIN callback protocol from an LDAP directory. handle collects the name and
 * password callbacks. authenticate looks up the user's DN with a subtree search under the admin
 * JNDI environment, then proves the password with a simple bind as that DN. The admin environment
 * is built once in the constructor and copied for each bind, so per-user credentials never enter
 * the shared table. A lookup that finds no user, or more than one, fails the login.
 */
package io.confluent.rbacapi.login;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks user names and passwords against LDAP: finds the user's DN as the configured admin, then
 * binds as that DN with the password. A search that fails on the connection or by a time limit is
 * tried once more; any other failure fails the login.
 */
public class LdapAuthenticateCallbackHandler implements AuthenticateCallbackHandler {

  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticateCallbackHandler.class);

  /**
   * Cut from config keys before they go to JNDI; for example, ldap.java.naming.provider.url
   * becomes java.naming.provider.url.
   */
  private static final String PREFIX = "ldap.";

  /**
   * JNDI environment for the search connection. It is filled only in the constructor; after that
   * it is only read by findUser and copied by authenticate.
   */
  private final Hashtable<String, Object> adminEnv = new Hashtable<>();
  private final String searchBase;
  private final String nameAttribute;

  /** Takes the MDS's "ldap.*" configs; ldap.java.naming.* and ldap.com.sun.jndi.* go to JNDI. */
  public LdapAuthenticateCallbackHandler(Map<String, ?> configs) {
    // Set before the config loop, so a config ldap.java.naming.factory.initial replaces this
    // provider factory.
    adminEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    configs.forEach((key, value) -> {
      // Null values are skipped, because Hashtable rejects nulls. Password values are unwrapped to
      // their text; every other value is stored as its toString.
      if (value != null && (key.startsWith(PREFIX + "java.naming.")
          || key.startsWith(PREFIX + "com.sun.jndi."))) {
        adminEnv.put(key.substring(PREFIX.length()),
            value instanceof Password ? ((Password) value).value() : value.toString());
      }
    });
    // The defaults apply when a key is absent or mapped to null. In that case the search runs
    // under ou=users and matches on uid.
    searchBase = string(configs, "ldap.user.search.base", "ou=users");
    nameAttribute = string(configs, "ldap.user.name.attribute", "uid");
  }

  /**
   * Returns the value's string form, or the default when the key is missing or maps to null.
   */
  private static String string(Map<String, ?> configs, String key, String defaultValue) {
    Object value = configs.get(key);
    return value == null ? defaultValue : value.toString();
  }

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
      List<AppConfigurationEntry> jaasConfigEntries) {
    // configured by the constructor
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String name = null;
    PlainAuthenticateCallback passwordCallback = null;
    // Only name and password callbacks are accepted. Any other type aborts with
    // UnsupportedCallbackException before any check is made.
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        // Kafka passes the user name as the default name.
        NameCallback nameCallback = (NameCallback) callback;
        name = nameCallback.getDefaultName() != null
            ? nameCallback.getDefaultName() : nameCallback.getName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        passwordCallback = (PlainAuthenticateCallback) callback;
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
    // Without a password callback nothing is decided. With one, a missing name marks it
    // unauthenticated without contacting LDAP.
    if (passwordCallback != null) {
      passwordCallback.authenticated(name != null && authenticate(name,
          passwordCallback.password()));
    }
  }

  private boolean authenticate(String name, char[] password) {
    // An empty password would make an unauthenticated bind, which LDAP lets pass.
    if (name.isEmpty() || password == null || password.length == 0) {
      return false;
    }
    String dn;
    // A lost connection, an unavailable server or a time limit gets exactly one retry. If the
    // retry fails with any NamingException, the result is false.
    try {
      dn = findUser(name);
    } catch (CommunicationException | ServiceUnavailableException
        | TimeLimitExceededException e) {
      log.info("LDAP search for {} failed, trying once more", name, e);
      try {
        dn = findUser(name);
      } catch (NamingException e2) {
        log.warn("LDAP search for {} failed again", name, e2);
        return false;
      }
    } catch (NamingException e) {
      log.warn("LDAP search for {} failed", name, e);
      return false;
    }
    // Null covers both no match and a name that matched two entries.
    if (dn == null) {
      log.info("LDAP user {} not found", name);
      return false;
    }
    // The bind environment is a copy of the admin settings with the user's DN and password set.
    // Any admin principal and credentials are replaced only in this copy.
    Hashtable<String, Object> env = new Hashtable<>(adminEnv);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, dn);
    env.put(Context.SECURITY_CREDENTIALS, new String(password));
    try {
      // Creating the context performs the bind. Success is all that is needed, so the context is
      // closed at once.
      new InitialDirContext(env).close();
      return true;
    } catch (NamingException e) {
      // Logs only the exception text, without a stack trace, for an expected failure such as a
      // wrong password.
      log.info("LDAP bind as {} failed: {}", dn, e.toString());
      return false;
    }
  }

  /** The full DN of the single user of that name, or null. */
  private String findUser(String name) throws NamingException {
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // No attributes are fetched, only entry names. Two results are enough to tell a unique match
    // from an ambiguous one, so the count is capped there.
    controls.setReturningAttributes(new String[0]);
    controls.setCountLimit(2);
    DirContext context = new InitialDirContext(adminEnv);
    try {
      // JNDI fills the name into {0} with LDAP filter escaping. For example, the name bob with the
      // default attribute searches for (uid=bob).
      NamingEnumeration<SearchResult> results = context.search(new LdapName(searchBase),
          "(" + nameAttribute + "={0})", new Object[] {name}, controls);
      // The results and the context are both closed in finally blocks, even when the search or the
      // iteration throws.
      try {
        if (!results.hasMore()) {
          return null;
        }
        String dn = results.next().getNameInNamespace();
        // A second entry means the name is ambiguous, so the method returns null instead of
        // picking one.
        return results.hasMore() ? null : dn;
      } finally {
        results.close();
      }
    } finally {
      context.close();
    }
  }

  @Override
  public void close() {
  }
}
