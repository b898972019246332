// Stand-in for Confluent's test library (io.confluent.testing), written for this project.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.extensions.NoticeOfDisconnectionExtendedResult;
import com.unboundid.ldif.LDIFReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Embedded LDAP server for tests (UnboundID in-memory directory): bases {@code dc=example,dc=com}
 * and {@code ou=system}, filled from an LDIF classpath resource. Searches for some user names fail
 * on purpose, see {@link FailureInjector}.
 */
public class LdapServer {

  private static final String DEFAULT_LDIF = "/wedgeNoUsers.ldif";

  /** Where to listen and what to load. */
  public static class LdapServerConfig {
    /** Port to listen on; 0 picks a free one. */
    public int port;
    /** LDIF classpath resource, e.g. "/wedgeNoUsers.ldif"; null means that one. */
    public String ldifClasspathFile;
  }

  private final InMemoryDirectoryServer server;

  /** Builds the directory and loads the LDIF; call {@link #start()} to listen. */
  public LdapServer(LdapServerConfig config) {
    String ldif = config.ldifClasspathFile == null ? DEFAULT_LDIF : config.ldifClasspathFile;
    try (InputStream in = LdapServer.class.getResourceAsStream(ldif)) {
      if (in == null) {
        throw new IllegalArgumentException("LDIF resource not found on the classpath: " + ldif);
      }
      InMemoryDirectoryServerConfig serverConfig =
          new InMemoryDirectoryServerConfig("dc=example,dc=com", "ou=system");
      serverConfig.setListenerConfigs(
          InMemoryListenerConfig.createLDAPConfig("ldap", config.port));
      serverConfig.addInMemoryOperationInterceptor(new FailureInjector());
      server = new InMemoryDirectoryServer(serverConfig);
      server.importFromLDIF(true, new LDIFReader(in));
    } catch (LDAPException | IOException e) {
      throw new IllegalStateException("Could not set up the LDAP server from " + ldif, e);
    }
  }

  /** Any free port, the example.com tree and the admin, no users. */
  public static LdapServer defaultSetup() {
    LdapServerConfig config = new LdapServerConfig();
    config.ldifClasspathFile = DEFAULT_LDIF;
    return new LdapServer(config);
  }

  /** Same as {@link #defaultSetup()}: the tree holds no users. */
  public static LdapServer defaultServerNoUsers() {
    return defaultSetup();
  }

  /** Starts listening. */
  public LdapServer start() {
    try {
      server.startListening();
    } catch (LDAPException e) {
      throw new IllegalStateException("Could not start the LDAP server", e);
    }
    return this;
  }

  /** The port the server listens on. */
  public int actualPort() {
    return server.getListenPort();
  }

  /** Closes all connections and stops listening. */
  public void stop() {
    server.shutDown(true);
  }

  /**
   * Fails searches whose filter asks for {@code uid=user-fail-once-<n>-<kind>-...} (only the first
   * search per name) or {@code uid=user-kaboom-<kind>-...} (every search). Kinds: communication
   * (notice of disconnection, then the connection is closed), naming_closed (UNAVAILABLE),
   * naming_timeout (TIME_LIMIT_EXCEEDED), naming_generic (OTHER), schema (OBJECT_CLASS_VIOLATION).
   */
  private static final class FailureInjector extends InMemoryOperationInterceptor {

    private static final String FAIL_ONCE = "user-fail-once-";
    private static final String KABOOM = "user-kaboom-";

    private final Set<String> failedOnce = ConcurrentHashMap.newKeySet();

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request)
        throws LDAPException {
      String uid = findUid(request.getRequest().getFilter());
      if (uid == null) {
        return;
      }
      uid = uid.toLowerCase(Locale.ROOT);
      if (uid.startsWith(KABOOM)) {
        fail(request, uid.substring(KABOOM.length()));
      } else if (uid.startsWith(FAIL_ONCE) && failedOnce.add(uid)) {
        String rest = uid.substring(FAIL_ONCE.length());
        fail(request, rest.substring(rest.indexOf('-') + 1));
      }
    }

    private static void fail(InMemoryInterceptedSearchRequest request, String kindAndRest)
        throws LDAPException {
      int dash = kindAndRest.indexOf('-');
      String kind = dash < 0 ? kindAndRest : kindAndRest.substring(0, dash);
      String message = "Injected test failure: " + kind;
      switch (kind) {
        case "communication":
          // JNDI cancels the pending search on the notice (CommunicationException) if the caller
          // already waits for the reply; a notice that comes sooner can give "socket closed"
          // (ServiceUnavailableException) instead, hence the short pause.
          pause();
          request.sendUnsolicitedNotification(
              new NoticeOfDisconnectionExtendedResult(ResultCode.UNAVAILABLE, message));
          closeClientConnection();
          throw new LDAPException(ResultCode.SERVER_DOWN, message);
        case "naming_closed":
          throw new LDAPException(ResultCode.UNAVAILABLE, message);
        case "naming_timeout":
          throw new LDAPException(ResultCode.TIME_LIMIT_EXCEEDED, message);
        case "naming_generic":
          throw new LDAPException(ResultCode.OTHER, message);
        case "schema":
          throw new LDAPException(ResultCode.OBJECT_CLASS_VIOLATION, message);
        default:
          // not a failure name
      }
    }

    private static void pause() {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /** The in-memory server handles each request on its client connection's own thread. */
    private static void closeClientConnection() {
      if (Thread.currentThread() instanceof LDAPListenerClientConnection) {
        try {
          ((LDAPListenerClientConnection) Thread.currentThread()).close();
        } catch (IOException e) {
          // closed anyway
        }
      }
    }

    private static String findUid(Filter filter) {
      switch (filter.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
        case Filter.FILTER_TYPE_OR:
          for (Filter component : filter.getComponents()) {
            String uid = findUid(component);
            if (uid != null) {
              return uid;
            }
          }
          return null;
        case Filter.FILTER_TYPE_NOT:
          return findUid(filter.getNOTComponent());
        case Filter.FILTER_TYPE_EQUALITY:
          String attribute = filter.getAttributeName();
          return "uid".equalsIgnoreCase(attribute) || "userid".equalsIgnoreCase(attribute)
              ? filter.getAssertionValue() : null;
        default:
          return null;
      }
    }
  }
}
