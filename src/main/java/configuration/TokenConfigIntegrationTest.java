/*
 * Checks that token key files of the wrong kind stop the metadata cluster from starting. Giving a
 * key pair where a public key is expected must fail with an IllegalArgumentException cause. Giving
 * a public key where a key pair is expected, under an LDAP setup with tokens, must fail with an
 * IllegalStateException cause. tearDown shuts down anything left in the fields after each test.
 */
package configuration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

public class TokenConfigIntegrationTest {

  private static final String BROKER_SUPER_USER = "kafka";

  private RbacClusters rbacClusters;
  private EmbeddedKafkaCluster cluster;

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      rbacClusters = null;
    }
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void keyPairFailsWhenExpectingPublicKey() throws Exception {
    // Writes fresh PEM files, and both tests use one of the two paths from them.
    KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();

    // The key pair path is passed where this config takes its token key.
    RbacClusters.Config config = KafkaConfigTool.actualCloudConfig(BROKER_SUPER_USER, 0, pemFiles.tokenKeyPair);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(5));
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void publicKeyFailsWhenExpectingKeyPair() {
    // The LDAP server starts first because the config needs its real port. It is stopped in the
    // outer finally whatever the result.
    LdapServer ldapServer = LdapServer.defaultServerNoUsers().start();
    try {
      int actualLdapPort = ldapServer.actualPort();

      KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();

      RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, BROKER_SUPER_USER)
          .overrideMetadataBrokerConfig("confluent.metadata.server.token.key.path", pemFiles.tokenPublicKey);
      KafkaConfigTool.minimizeBackgroundServices(config);
      try {
        rbacClusters = new RbacClusters(config, false);
        rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
        fail();
      } catch (Exception e) {
        // Only the cause is checked, so any exception from the constructor or the start call is
        // inspected the same way.
        assertTrue(e.getCause() instanceof IllegalStateException);
      }
    } finally {
      ldapServer.stop();
    }
  }
}
