/*
 * Each test sets cluster.registry.clusters on the metadata broker to a bad value and tries to
 * start the metadata cluster. It expects an ExecutionException whose cause is a ConfigException
 * with a message naming the setting and the problem. Two values are well-formed JSON whose content
 * breaks a rule, and one is not valid JSON at all. The rbacClusters field holds whatever got
 * built, so tearDown can shut it down after every method.
 */
package configuration;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import functional.stubs.StubApplicationUtil;

import io.confluent.security.test.utils.RbacClusters;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigException;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;

/**
 * These tests test behavior when config cluster.registry.clusters is set but has invalid values.
 */
@Test(groups = "classParallelTests")
public class InvalidClusterRegistryTest {
  /**
   * Stays null if the constructor itself throws, in which case tearDown has nothing to stop.
   */
  private RbacClusters rbacClusters;

  @AfterMethod
  public void tearDown() {
    if (rbacClusters != null) {
      // Reset to null so the next test method starts without a reference to the cluster that was
      // shut down.
      rbacClusters.shutdown();
      rbacClusters = null;
    }
  }

  @Test
  public void invalidJSONConfig() throws Exception {
    // dropping the first two characters of a valid blob makes it invalid JSON
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // The blob minus its first two characters no longer parses as JSON.
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2));
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      // The constructor and startMetadataCluster both sit inside the try, so the expected failure
      // may come from either one.
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      // Reached only if startup succeeded, which the test treats as an error.
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
    }
  }

  @Test
  public void validJsonButBadConfig_ClusterName() throws Exception {
    // when cluster name has space
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // Single quotes keep the Java literal readable, and the replace below turns them into the
    // double quotes JSON needs. The cluster name has spaces.
    String crConfigStr =
        "[ {"
            + "    'clusterName': 'the Mds Connect Cluster',"
            + "    'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } },"
            + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
            + "} ]";
    crConfigStr = crConfigStr.replace("'", "\"");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters", crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
      // The message must also name the whitespace rule, not just that the value is invalid.
      assertThat(e.getCause().getMessage(), containsString("should not contain whitespaces"));
    }
  }

  @Test
  public void validJsonButBadConfig_Scope() throws Exception {
    // when scope config has underscore invalid characters
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    // The scope key uses an underscore, and the expected message mentions the hyphenated form
    // kafka-cluster.
    String crConfigStr =
        "[ {"
            + "    'clusterName': 'theMdsConnectCluster',"
            + "    'scope': { 'clusters': { 'kafka_cluster': 'id' } },"
            + "    'hosts': [ { 'host': '10.5.5.5', 'port': 9005 } ]"
            + "} ]";
    crConfigStr = crConfigStr.replace("'", "\"");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters", crConfigStr);
    KafkaConfigTool.minimizeBackgroundServices(config);
    try {
      rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofMinutes(10));
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof ConfigException);
      assertThat(e.getCause().getMessage(), containsString("Invalid Scope"));
      assertThat(e.getCause().getMessage(), containsString("cluster.registry.clusters"));
      assertThat(e.getCause().getMessage(), containsString("kafka-cluster"));
    }
  }
}
