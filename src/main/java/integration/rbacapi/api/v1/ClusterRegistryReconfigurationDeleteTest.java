/*
 * For both an empty and a four-cluster starting registry, each test boots fresh metadata clusters
 * and checks the visible cluster count through the v1 REST API. It then applies a sequence of
 * cluster-registry config changes through a Kafka admin client and checks the count after each
 * step. Every sequence ends in a DELETE, after which the count must return to the boot-time count.
 * Each test owns its clusters and client and closes them in finally, so the parallel data-provider
 * cases share no state.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableList;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Optional;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * The tests in this class verify that the MDS can cope with receiving a DELETE request for the cluster registry
 * while it is in one of several states and with several starting configurations.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigurationDeleteTest {
  private static final String BROKER_USER = "mds";
  /**
   * A broker resource with an empty name, which in Kafka's admin API targets the cluster-wide
   * default dynamic broker config rather than a single broker.
   */
  private static final ConfigResource mdsClusterResource = new ConfigResource(ConfigResource.Type.BROKER, "");

  /**
   * The registry property is overridden only when a config is supplied, so Optional.empty() boots
   * with no seeded registry.
   */
  private RbacClusters bootRbac(Optional<String> crConfig) throws Exception {
    RbacClusters.Config rbacClustersConfig = KafkaConfigTool.justHash(BROKER_USER, ImmutableList.of(BROKER_USER, BROKER_USER));

    if (crConfig.isPresent()) {
      // Seed the metadata service with a cluster registry config
      rbacClustersConfig.overrideMetadataBrokerConfig("confluent.metadata.server.cluster.registry.clusters",
          crConfig.get());
    }
    return new RbacClusters(rbacClustersConfig);
  }

  @DataProvider(parallel = true)
  public static Object[][] crConfigs() {
    // Each row holds a case name, the optional seed config and the cluster count visible right
    // after boot: 0 without a seed, 4 with the default registry blob.
    return new Object[][]{
        {"empty initial config", Optional.empty(), 0},
        {"populated initial config", Optional.of(StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB), 4},
    };
  }

  @Test (dataProvider = "crConfigs")
  public void bootAndImmediatelyDelete(String testCaseName, Optional<String> crConfig, int initialExpectedClusters) throws Exception {
    // Declared outside try so finally can clean up whatever was created before a failure; the null
    // checks cover a failure during boot or client creation.
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient
          = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
          actualMdsPort, BROKER_USER);
      brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      // The count must already match before any change, so a later mismatch comes from the alter
      // call.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      // Looked up with the same resource used in the request; get blocks until the change is
      // applied and throws if the alteration failed.
      KafkaFuture<Void> future = alterConfigsResult.values().get(mdsClusterResource);
      // wait for completion
      future.get();

      // Deleting right after boot leaves the count unchanged: 0 stays 0 and 4 stays 4.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (brokerAdminClient != null) brokerAdminClient.close();
      if (rbacClusters != null) rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  @Test (dataProvider = "crConfigs")
  public void bootUpdateDelete(String testCaseName, Optional<String> crConfig, int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient
          = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
          actualMdsPort, BROKER_USER);
      brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      AlterConfigsResult alterConfigsResult = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET));
      KafkaFuture<Void> future = alterConfigsResult.values().get(mdsClusterResource);
      // wait for completion
      future.get();

      // After the SET the registry holds exactly one cluster, whatever it started with.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      AlterConfigsResult alterConfigsResult2 = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      KafkaFuture<Void> future2 = alterConfigsResult2.values().get(mdsClusterResource);
      // wait for completion
      future2.get();

      // For the populated row the count goes 4 at boot, 1 after SET, then 4 after DELETE; for the
      // empty row it goes 0, 1, 0.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (brokerAdminClient != null) brokerAdminClient.close();
      if (rbacClusters != null) rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

  @Test (dataProvider = "crConfigs")
  public void bootUpdateUpdateDelete(String testCaseName, Optional<String> crConfig, int initialExpectedClusters) throws Exception {
    RbacClusters rbacClusters = null;
    AdminClient brokerAdminClient = null;
    int actualMdsPort = 0;
    try {
      rbacClusters = bootRbac(crConfig);
      actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
      V1RbacRestApi brokerMdsApiClient
          = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
          actualMdsPort, BROKER_USER);
      brokerAdminClient = rbacClusters.mdsClientBuilder(BROKER_USER).buildAdminClient();

      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);

      AlterConfigsResult r1 = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.ONE_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET));
      KafkaFuture<Void> f1 = r1.values().get(mdsClusterResource);
      // wait for completion
      f1.get();

      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 1);

      AlterConfigsResult r2 = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, ClusterRegistryReconfigureTest.TWO_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET));
      KafkaFuture<Void> f2 = r2.values().get(mdsClusterResource);
      // wait for completion
      f2.get();

      // The second SET replaces the first rather than adding to it, so the count is 2, not 3.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, 2);

      AlterConfigsResult r3 = brokerAdminClient.incrementalAlterConfigs(ClusterRegistryReconfigureTest.buildClusterRegAlterConfigsRequest(mdsClusterResource, "pants", AlterConfigOp.OpType.DELETE));
      KafkaFuture<Void> f3 = r3.values().get(mdsClusterResource);
      // wait for completion
      f3.get();

      // The count returns to the boot-time value rather than to an earlier SET, for example 4,
      // then 1, then 2, then 4.
      ClusterRegistryReconfigureTest.verifyOrderAndCountOfVisibleClusters(brokerMdsApiClient, initialExpectedClusters);
    } finally {
      if (brokerAdminClient != null) brokerAdminClient.close();
      if (rbacClusters != null) rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
    }
  }

}
