/*
 * Starts a local CCRbac from a generated properties file. main reads the mode from args[1]: ldap
 * (the default), hash, or test. setupTestConfig then writes MDS and user-store settings to a
 * temporary file and returns its path, which becomes the only argument to CCRbac.main. LDAP mode
 * starts an embedded LDAP server with six users. Hash mode writes a file-based user list. Test
 * mode points the LDAP settings at a port and DB URL taken from the arguments, without starting a
 * server. A static block routes java.util.logging output through SLF4J.
 */
package io.confluent.rbacapi.box;

import io.confluent.rbacapi.app.CCRbac;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class CCRbacInABox {

  static {
    // Removing the existing JUL handlers before installing the bridge keeps each log record from
    // also going to the default console handler.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Writes one "name: name" line per user, so each password equals its username; for example,
   * alice becomes "alice: alice". The temporary file is removed on JVM exit, and any IOException
   * is rethrown unchecked.
   */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      File propFile = File.createTempFile("cc-rbac-in-a-box-hashLoginService-", ".properties");
      propFile.deleteOnExit();
      OutputStream os = Files.newOutputStream(
          propFile.toPath(),
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);

      PrintStream printStream = new PrintStream(os);
      for(String user: users) {
        printStream.println(user + ": " + user);
      }
      // Closing the PrintStream also closes the underlying file stream and flushes the lines to
      // disk.
      printStream.close();

      return propFile;
    } catch (IOException e) {
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Writes a test configuration for the chosen user store and starts CCRbac with it.
   * @param args args[1] is ldap (the default)/hash/test; in test mode args[2], args[3],
   *             args[4] are ldapPort, mdsPort and dbUrl
   */
  public static void main(String[] args) throws Exception {

    // Six or more arguments are rejected outright, and args[0] is never read when choosing the
    // mode.
    if(args.length >= 6) {
      System.err.printf("A Usage: cc-rbac [ldap/hash/test]\nNote default is ldap");
      System.exit(1);
    }

    // defaults
    boolean useLdap = true;
    boolean isTest = false;
    int ldapPort = 8050;
    int mdsPort = 7389;
    String dbUrl = "jdbc:postgresql://localhost:5432/test?loggerLevel=OFF";

    // With fewer than two arguments there is no mode argument, so LDAP is used.
    if(args.length < 2 || "ldap".equalsIgnoreCase(args[1])) {
      useLdap = true;
    } else if ("hash".equalsIgnoreCase(args[1])) {
      useLdap = false;
    } else if("test".equalsIgnoreCase(args[1])) {
      isTest = true;
      useLdap = false;
    } else {
      System.err.printf("B Usage: cc-rbac [ldap/hash]\nNote default is ldap");
      System.exit(1);
    }

    if(isTest) {
      // Because six or more arguments already exited above, the overrides apply only with exactly
      // five; otherwise the default ports and DB URL remain.
      if(5 <= args.length && args.length <= 6) { // test
        ldapPort = Integer.parseInt(args[2]);
        mdsPort = Integer.parseInt(args[3]);
        dbUrl = args[4];
      }
    }

    String path = setupTestConfig(useLdap,isTest,  dbUrl,  mdsPort, ldapPort);
    CCRbac.main(new String[] {path});
  }

  /**
   * Collects MDS settings and LDAP settings in separate maps, merges them into one Properties
   * object, stores it in a temporary file and returns that file's path.
   */
  public static String setupTestConfig(boolean useLdap,boolean isTest,  String dbUrl,  int mdsPort, int ldapPort) throws IOException {
    List<String> users = Arrays.asList("mds", "flowserviceadmin", "alice", "bob", "carol", "dave");

    Map<String, Object> mdsProps = new HashMap<>();
    Map<String, Object> ldapProps = new HashMap<>();

    // MDS Props
    mdsProps.put("confluent.authorizer.access.rule.providers", "NO_KAFKA_MDS_DB");
    mdsProps.put("confluent.security.event.logger.enable", "false");
    mdsProps.put("confluent.metadata.server.db.url", dbUrl);
    mdsProps.put("confluent.metadata.server.db.username", "cc_rbac_api");
    mdsProps.put("confluent.metadata.server.db.password", "cc_rbac_api");
    mdsProps.put("confluent.metadata.server.db.auth.cache.max.size", "10");
    mdsProps.put("confluent.metadata.server.db.auth.cache.ttl.ms", "0");
    mdsProps.put("api.flavor", "CC_V2_TRANSITIONAL");
    mdsProps.put("openapi.enable", "true");
    // MDS listens on every interface at mdsPort, which is 7389 unless test mode overrides it.
    mdsProps.put("listeners", "http://0.0.0.0:" + mdsPort);
    mdsProps.put("authentication.method", "BASIC");

    // LDAP Props
    Properties props = new Properties();
    if (useLdap) {
      // The caller's ldapPort is replaced by the port the embedded server actually bound, and that
      // port is used for both user creation and the LDAP URL below.
      LdapServer ldapServer = LdapServer.defaultSetup().start();
      ldapPort = ldapServer.actualPort();
      LdapCrud ldapCrud = new ExampleComLdapCrud(ldapPort);
      ldapCrud.createUsers(users);
    } else if(!isTest && !useLdap) {
      File hashPropsFile = createHashLoginPropFile(users);
      // hash login uses a file-based user store instead of LDAP
      mdsProps.put("user.store", "FILE");
      mdsProps.put("user.store.file.path", hashPropsFile.getPath());
    }
    // In test mode no server is started here, so the URL relies on an LDAP server already
    // listening on ldapPort (default 8050).
    if (useLdap || isTest) { // test, or the LDAP server started above
      ldapProps.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
      ldapProps.put("ldap.refresh.interval.ms", "50"); // short refresh interval
      ldapProps.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
      ldapProps.put("ldap.java.naming.security.credentials", "secret");
      ldapProps.put("ldap.java.naming.security.authentication", "simple");
      ldapProps.put("ldap.group.name.attribute", "cn");
      ldapProps.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
      mdsProps.put("user.store", "LDAP");
    }

    // The LDAP entries are added after the MDS ones, so a key present in both maps would keep the
    // LDAP value.
    props.putAll(mdsProps);
    props.putAll(ldapProps);
    File propFile = File.createTempFile("cc-rbac-in-a-box-cc-rbac-props-", ".properties");
    propFile.deleteOnExit();
    // try-with-resources closes the stream even if store fails.
    try (OutputStream os = Files.newOutputStream(
        propFile.toPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {
      props.store(os, null);
    }
    return propFile.getPath();
  }


}
