package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A fresh, empty database of the machine's PostgreSQL on localhost:5432 (started, and its
 * role cc_rbac_api created, by .ci/postgres.sh). It connects as that role to the maintenance
 * database "postgres" to create and drop test databases.
 */
public class PostgresDbTestBed {

  public static final String HOST_PORT = "localhost:5432";
  public static final String DB_USER = "cc_rbac_api";
  public static final String DB_PASS = "cc_rbac_api";
  public static final String FIXED_DB_NAME = "test";

  private String dbName;

  public PostgresDbTestBed() {
  }

  /**
   * Creates an empty database "test" on port 5432, as CCRbacInABox's default URL names it,
   * dropping the old one.
   */
  public void setupDBAndForcePort5432() {
    create(FIXED_DB_NAME);
  }

  /**
   * Creates an empty database of a unique name.
   */
  public void setupDb() {
    create("test_" + UUID.randomUUID().toString().replace("-", ""));
  }

  private void create(String name) {
    admin("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
    admin("CREATE DATABASE " + name);
    dbName = name;
  }

  public String getDbUrl() {
    return "jdbc:postgresql://" + HOST_PORT + "/" + dbName + "?loggerLevel=OFF";
  }

  public String getDbUser() {
    return DB_USER;
  }

  public String getDbPass() {
    return DB_PASS;
  }

  /**
   * Drops the database, closing the connections that are still open to it.
   */
  public void teardownDb() {
    if (dbName != null) {
      admin("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
      dbName = null;
    }
  }

  private static void admin(String sql) {
    String url = "jdbc:postgresql://" + HOST_PORT + "/postgres?loggerLevel=OFF";
    try (Connection connection = DriverManager.getConnection(url, DB_USER, DB_PASS);
         Statement statement = connection.createStatement()) {
      statement.execute(sql);
    } catch (SQLException e) {
      throw new IllegalStateException("PostgreSQL on " + HOST_PORT + " failed: " + sql
          + " (is it up, with the role " + DB_USER + "? run .ci/postgres.sh)", e);
    }
  }
}
