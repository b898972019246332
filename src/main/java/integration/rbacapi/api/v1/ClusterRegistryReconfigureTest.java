/*
 * Checks that a broker-level dynamic config change to the cluster registry reaches the MDS HTTP
 * API, and supplies two helpers that other tests reuse. The test writes the registry through
 * Admin.incrementalAlterConfigs on the cluster-wide broker resource. It then polls the v1 clusters
 * endpoint until the expected count appears, removes the config, and waits for zero. The
 * RbacClusters instance is shut down in a finally block, so a failed assertion still stops the
 * clusters.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * The cluster registry follows the dynamic broker config, and its helpers for the other tests.
 */
@Test(groups = "classParallelTests")
public class ClusterRegistryReconfigureTest {

  /**
   * Registry value with a single entry: a Kafka cluster reached by SASL_PLAINTEXT on port 9092.
   */
  static final String ONE_CLUSTER_REGISTRY = "[{\"clusterName\":\"reconfiguredKafka\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka-1\"}},"
      + "\"hosts\":[{\"host\":\"10.6.6.6\",\"port\":9092}],\"protocol\":\"SASL_PLAINTEXT\"}]";
  /**
   * Lists Kafka before Connect on purpose: sorted by name the API must return
   * [reconfiguredConnect, reconfiguredKafka], so the order check in
   * verifyOrderAndCountOfVisibleClusters only passes if the MDS sorts.
   */
  static final String TWO_CLUSTER_REGISTRY = "[{\"clusterName\":\"reconfiguredKafka\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka-1\"}},"
      + "\"hosts\":[{\"host\":\"10.6.6.6\",\"port\":9092}],\"protocol\":\"SASL_PLAINTEXT\"},"
      + "{\"clusterName\":\"reconfiguredConnect\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"kafka-1\",\"connect-cluster\":\"c-1\"}},"
      + "\"hosts\":[{\"host\":\"10.6.6.7\",\"port\":8083}],\"protocol\":\"HTTP\"}]";

  /**
   * Builds a request with one resource and one operation on the full registry key; with DELETE
   * only that key matters.
   */
  static Map<ConfigResource, Collection<AlterConfigOp>> buildClusterRegAlterConfigsRequest(
      ConfigResource resource, String value, AlterConfigOp.OpType opType) {
    Map<ConfigResource, Collection<AlterConfigOp>> request = new HashMap<>();
    request.put(resource, Collections.singletonList(
        new AlterConfigOp(new ConfigEntry(RbacApiAppConfig.CLUSTER_REGISTRY_FULL_CONFIG, value), opType)));
    return request;
  }

  /** Waits until the MDS lists expectedCount clusters, then checks they are sorted by name. */
  static void verifyOrderAndCountOfVisibleClusters(V1RbacRestApi api, int expectedCount)
      throws Exception {
    // Polls every 100 ms for up to 10 s, because the config travels through the broker
    // asynchronously and an immediate read may still see the old registry; a null body counts as
    // not yet.
    Awaitility.await().atMost(10, TimeUnit.SECONDS).pollInterval(100, TimeUnit.MILLISECONDS)
        .until(() -> {
          List<ClusterInfo> clusters = api.getClusters(null).execute().body();
          return clusters != null && clusters.size() == expectedCount;
        });
    // Fetches again after the count matched and compares the names with a sorted copy of
    // themselves.
    List<String> names = api.getClusters(null).execute().body().stream()
        .map(ClusterInfo::clusterName).collect(Collectors.toList());
    Assert.assertEquals(names, names.stream().sorted().collect(Collectors.toList()));
  }

  @Test
  public void setAndDeleteReachTheMds() throws Exception {
    RbacClusters rbacClusters = new RbacClusters(KafkaConfigTool.noAuth());
    try (AdminClient admin = rbacClusters.mdsClientBuilder("kafka").buildAdminClient()) {
      V1RbacRestApi api = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
          MdsTestUtil.lookupActualMdsPort(rbacClusters));
      // An empty broker name addresses the cluster-wide default broker config rather than one
      // broker id.
      ConfigResource resource = new ConfigResource(ConfigResource.Type.BROKER, "");
      // all().get() blocks until the broker accepts the change, so polling only starts after the
      // write.
      admin.incrementalAlterConfigs(buildClusterRegAlterConfigsRequest(resource,
          TWO_CLUSTER_REGISTRY, AlterConfigOp.OpType.SET)).all().get();
      verifyOrderAndCountOfVisibleClusters(api, 2);
      admin.incrementalAlterConfigs(buildClusterRegAlterConfigsRequest(resource, "",
          AlterConfigOp.OpType.DELETE)).all().get();
      verifyOrderAndCountOfVisibleClusters(api, 0);
    } finally {
      rbacClusters.shutdown();
    }
  }
}
