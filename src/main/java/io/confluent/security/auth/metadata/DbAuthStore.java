/*
 * Persists role bindings over JDBC and mirrors them into one in-memory AuthCache that callers
 * read. start() must run first: it runs the schema resource when the table is absent and does the
 * first load, and authCache() never reloads until a start() has succeeded. Writes update the table
 * and then the cache, so a failed statement leaves the cache as it was. All use of the single JDBC
 * connection happens under the instance lock, and any SQL or JSON failure closes that connection
 * so the next call reconnects.
 */
package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.utils.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the role bindings in a PostgreSQL table that every MDS node of the database shares.
 * Writes go to the table, then to this node's AuthCache; authCache() reloads the table when
 * the cache is older than db.auth.cache.ttl.ms (0: on every call). Deleted bindings stay in
 * the table, flagged. db.auth.cache.max.size is not used.
 */
public class DbAuthStore implements AuthStore {

  public static final String PREFIX = "confluent.metadata.server.db.";
  public static final String URL_CONFIG = PREFIX + "url";
  public static final String USERNAME_CONFIG = PREFIX + "username";
  public static final String PASSWORD_CONFIG = PREFIX + "password";
  public static final String CACHE_TTL_MS_CONFIG = PREFIX + "auth.cache.ttl.ms";
  public static final String SCHEMA_RESOURCE = "db/schema.sql";
  /**
   * Soft-deleted rows are filtered out here, so a removed binding drops out of the cache on the
   * next reload.
   */
  private static final String SELECT =
      "SELECT principal, role, scope, resources FROM role_bindings WHERE NOT deleted";
  /**
   * The conflict key (principal, role, scope) keeps each binding to one row; re-adding a removed
   * binding revives its row by clearing deleted and replaces its resources wholesale.
   */
  private static final String UPSERT = "INSERT INTO role_bindings (principal, role, scope, "
      + "resources) VALUES (?, ?, ?::jsonb, ?::jsonb) ON CONFLICT (principal, role, scope) "
      + "DO UPDATE SET resources = EXCLUDED.resources, deleted = FALSE, updated_at = now()";
  /**
   * Flags the row rather than deleting it; when no row matches, nothing is updated and no error is
   * raised.
   */
  private static final String DELETE = "UPDATE role_bindings SET deleted = TRUE, "
      + "updated_at = now() WHERE principal = ? AND role = ? AND scope = ?::jsonb";
  private static final Logger log = LoggerFactory.getLogger(DbAuthStore.class);

  private final AuthCache authCache = new AuthCache();
  private final ObjectMapper objectMapper = JsonMapper.objectMapper();
  private final String url;
  private final String username;
  private final String password;
  private final long ttlMs;
  /**
   * Opened lazily by connection() and set back to null by closeConnection().
   */
  private Connection connection;
  private volatile boolean started;
  /**
   * started and loadedAtMs are read in authCache() without the lock, hence volatile.
   */
  private volatile long loadedAtMs;

  public DbAuthStore(Map<String, ?> configs) {
    this.url = string(configs, URL_CONFIG, null);
    this.username = string(configs, USERNAME_CONFIG, "");
    this.password = string(configs, PASSWORD_CONFIG, "");
    // A non-numeric TTL fails construction with NumberFormatException; a negative TTL, like 0,
    // reloads on every authCache() call once started.
    this.ttlMs = Long.parseLong(string(configs, CACHE_TTL_MS_CONFIG, "0"));
    if (url == null || url.isEmpty()) {
      throw new IllegalArgumentException("The MDS database store needs " + URL_CONFIG);
    }
  }

  private static String string(Map<String, ?> configs, String key, String defaultValue) {
    Object value = configs.get(key);
    // Values are trimmed, so a blank URL ends up empty and is rejected by the constructor.
    return value == null ? defaultValue : value.toString().trim();
  }

  /**
   * Applies the schema resource when the table is missing and loads the table.
   */
  public synchronized void start() {
    try (Statement statement = connection().createStatement()) {
      boolean missing;
      try (ResultSet rs = statement.executeQuery("SELECT to_regclass('role_bindings')")) {
        // to_regclass yields NULL for a relation that does not exist, so either no row or a NULL
        // means the schema must be applied.
        missing = !rs.next() || rs.getString(1) == null;
      }
      if (missing) {
        log.info("Creating the MDS role binding table in {}", url);
        // The whole resource text is sent in a single execute call.
        statement.execute(schema());
      }
    } catch (SQLException e) {
      // A failed start leaves started false, so authCache() hands out the cache without ever
      // reloading until start() succeeds.
      closeConnection();
      throw new IllegalStateException("The MDS database store could not start", e);
    }
    // A read failure here propagates as IllegalStateException and also leaves started false.
    reload();
    started = true;
  }

  private static String schema() {
    try (InputStream in = DbAuthStore.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Schema not found: " + SCHEMA_RESOURCE);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Schema could not be read: " + SCHEMA_RESOURCE, e);
    }
  }

  @Override
  public AuthCache authCache() {
    // Example: with a TTL of 5000 ms and a load at 1000, a call at 5999 returns the cache as it
    // is, while a call at 6000 reloads.
    if (started && System.currentTimeMillis() - loadedAtMs >= ttlMs) {
      try {
        reload();
      } catch (IllegalStateException e) {
        log.warn("Keeping the cached role bindings: {}", e.getMessage());
      }
    }
    return authCache;
  }

  private synchronized void reload() {
    // The time is taken before the query, so the TTL counts from when the read began.
    long now = System.currentTimeMillis();
    // load() runs first; if it throws, replaceAll is never reached and the cache is left
    // untouched.
    authCache.replaceAll(load());
    loadedAtMs = now;
  }

  private List<RoleBinding> load() {
    List<RoleBinding> bindings = new ArrayList<>();
    try (PreparedStatement statement = connection().prepareStatement(SELECT)) {
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          // Principals are stored in their toString form and parsed back here; scope and resources
          // are JSON read with the shared mapper. One unreadable row fails the whole load.
          bindings.add(new RoleBinding(SecurityUtils.parseKafkaPrincipal(rs.getString(1)),
              rs.getString(2), objectMapper.readValue(rs.getString(3), Scope.class),
              objectMapper.readValue(rs.getString(4),
                  new TypeReference<List<ResourcePattern>>() { })));
        }
      }
    } catch (SQLException | IOException e) {
      closeConnection();
      throw new IllegalStateException("The MDS database store could not be read", e);
    }
    return bindings;
  }

  @Override
  public synchronized void addRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                          Collection<ResourcePattern> resources) {
    // authCache() may reload first, which is fine because the lock is reentrant; whatever
    // updated() returns is written, and null selects DELETE in write().
    write(principal, role, scope,
        authCache().updated(principal, role, scope, resources, true));
  }

  @Override
  public synchronized void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                             Collection<ResourcePattern> resources) {
    write(principal, role, scope,
        authCache().updated(principal, role, scope, resources, false));
  }

  private void write(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    try (PreparedStatement statement =
             connection().prepareStatement(resources == null ? DELETE : UPSERT)) {
      statement.setString(1, principal.toString());
      statement.setString(2, role);
      // The scope is stored as JSON cast to jsonb, and jsonb equality ignores key order, so equal
      // scopes meet in the conflict key and in DELETE's WHERE clause.
      statement.setString(3, objectMapper.writeValueAsString(scope));
      if (resources != null) {
        statement.setString(4, objectMapper.writeValueAsString(resources));
      }
      statement.executeUpdate();
    } catch (SQLException | IOException e) {
      closeConnection();
      throw new IllegalStateException("The MDS database store could not write", e);
    }
    // The cache changes only after executeUpdate has succeeded.
    authCache.set(principal, role, scope, resources);
  }

  private Connection connection() throws SQLException {
    // Reconnects when closeConnection() dropped the previous connection or the driver reports it
    // closed.
    if (connection == null || connection.isClosed()) {
      connection = DriverManager.getConnection(url, username, password);
    }
    return connection;
  }

  private void closeConnection() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      log.debug("Closing the MDS database connection failed", e);
    }
    // Cleared even when close failed, so connection() always opens a fresh one next.
    connection = null;
  }

  @Override
  public synchronized void close() {
    // Stops reloads; authCache() then keeps returning the last loaded bindings.
    started = false;
    closeConnection();
  }
}
