/*
 * Boots one metadata cluster without authentication and shares it, a REST client and a Kafka admin
 * client across the class; they are created in setUp and closed in tearDown. The single test
 * raises the broker's background.threads from 10 to 20 through incrementalAlterConfigs and waits
 * until describeConfigs reports the new value. It checks that the cluster registry shows no
 * clusters both before and after, so changing another dynamic setting leaves the registry empty.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * The tests in this class verify that editing the cluster registry does not impact other
 * dynamic configuration of the metadata server.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationSafetyTest {
  /**
   * A per-broker config resource named by the id of the first metadata broker, so reads and writes
   * target that broker's config.
   */
  private ConfigResource brokerResource;
  private static final String BROKER_USER = "mds";
  private RbacClusters rbacClusters;
  private V1RbacRestApi anonAdminMdsApiClient;
  private int actualMdsPort;
  private AdminClient brokerAdminClient;

  @BeforeClass
  public void setUp() throws Exception {
    RbacClusters.Config rbacClustersConfig =
        KafkaConfigTool.noAuth(BROKER_USER);
    rbacClusters = new RbacClusters(rbacClustersConfig);
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    int brokerId = rbacClusters.metadataCluster.brokers().get(0).config().getInt("broker.id");
    brokerResource = new ConfigResource(ConfigResource.Type.BROKER, Integer.toString(brokerId));
    anonAdminMdsApiClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();
  }

  @AfterClass
  public void tearDown() {
    brokerAdminClient.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void clusterRegistryIsGoodDynamicConfigCitizen() throws Exception {
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);

    Map<ConfigResource, Config> configs
        = brokerAdminClient.describeConfigs(Collections.singleton(brokerResource)).all().get();
    MatcherAssert.assertThat(configs.size(), CoreMatchers.is(1));
    Config config = configs.get(brokerResource);
    MatcherAssert.assertThat(config.get("background.threads"), CoreMatchers.is(CoreMatchers.notNullValue()));
    // Confirms that the starting value is 10, so the later check for 20 shows the change took
    // effect.
    MatcherAssert.assertThat(config.get("background.threads").value(), CoreMatchers.is("10"));

    // just edit a dynamic config that is not the cluster registry and verify
    AlterConfigsResult backgroundThreadsResult = brokerAdminClient.incrementalAlterConfigs(ImmutableMap.of(
        brokerResource, Collections.singleton(new AlterConfigOp(
            new ConfigEntry("background.threads", "20"),
            AlterConfigOp.OpType.SET)))
    );

    KafkaFuture<Void> backgroundThreadsFuture = backgroundThreadsResult.values().get(brokerResource);
    // wait for completion without failing
    backgroundThreadsFuture.get();

    // Repeats the describe check on each poll for up to 5 seconds and fails the test if 20 is not
    // reported by then.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(() -> {
      Map<ConfigResource, Config> configs1 = brokerAdminClient.describeConfigs(Collections.singleton(brokerResource)).all().get();
      MatcherAssert.assertThat(configs1.size(), CoreMatchers.is(1));
      Config config1 = configs1.get(brokerResource);
      MatcherAssert.assertThat(config1.get("background.threads"), CoreMatchers.is(CoreMatchers.notNullValue()));
      MatcherAssert.assertThat(config1.get("background.threads").value(), CoreMatchers.is("20"));
    });

    // Still zero after the edit: altering background.threads must not populate or change the
    // registry.
    ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(anonAdminMdsApiClient, 0);
  }
}
