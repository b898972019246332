/*
 * Starts the standalone CCRbac application through its main method, using a properties file that
 * holds a Postgres database, bearer authentication, a token key pair and a file user store, with
 * no LDAP. The test passes if main returns without throwing. The database is torn down in a
 * finally block, so it is dropped even when startup fails.
 */
package configuration;

import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.box.CCRbacInABox;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.PostgresDbTestBed;

public class CCRbacConfigTest {

  @Test
  public void testNonLdapCCRbacConfig() throws Exception {
    PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();
    // The database must be up before its URL is written into the properties.
    postgresDbTestBed.setupDBAndForcePort5432();
    File propFile = File.createTempFile("test-NonLdap-CCRbac-config-", ".properties");
    // Only removes the temp file when the JVM exits.
    propFile.deleteOnExit();
    KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();
    OutputStream os = Files.newOutputStream(propFile.toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    final PrintStream printStream = new PrintStream(os);
    // minimalistic set of properties, no ldap, kafka, etc.
    printStream.println("confluent.metadata.server.db.url=" + postgresDbTestBed.getDbUrl());
    printStream.println("confluent.metadata.server.db.username=cc_rbac_api");
    printStream.println("confluent.metadata.server.db.password=cc_rbac_api");
    printStream.println("authentication.method=BEARER");
    printStream.println("token.key.path=" + tokenPemFiles.tokenKeyPair);
    printStream.println("user.store=FILE");
    List<String> users = Arrays.asList("mds","flowserviceadmin","alice","bob","carol","dave");
    // Builds the user store file from these six names, and its path is written as
    // user.store.file.path.
    File hashLoginPropFile = CCRbacInABox.createHashLoginPropFile(users);
    printStream.println("user.store.file.path=" + hashLoginPropFile.getPath());
    // Closing flushes the stream, so the whole file is written before main reads it.
    printStream.close();
    try {
      CCRbac.main(new String[]{propFile.getPath()});
    } finally {
      postgresDbTestBed.teardownDb();
    }
  }
}
