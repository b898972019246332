/*
 * Builds ClusterRegistryService directly from registry JSON, with a plain Jackson mapper and null
 * as the third argument. One test feeds it three bad registries and expects a ConfigException that
 * names cluster.registry.clusters and the reason. The other loads the stub's default registry,
 * replaces it through reconfigure, and restores it by reconfiguring with null.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;

import org.apache.kafka.common.config.ConfigException;
import org.testng.Assert;
import org.testng.annotations.Test;

public class ClusterRegistryServiceTest {

  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void badRegistriesFailWithTheReason() {
    // Each case pairs an input with an expected message fragment: the default blob with its first
    // two characters cut off, a cluster name with a space, and a scope key kafka_cluster where
    // kafka-cluster is expected.
    String[][] cases = {
        {StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB.substring(2), "Invalid JSON"},
        {"[{\"clusterName\":\"a b\",\"scope\":{\"clusters\":{\"kafka-cluster\":\"k\"}}}]",
            "should not contain whitespaces"},
        {"[{\"clusterName\":\"ab\",\"scope\":{\"clusters\":{\"kafka_cluster\":\"k\"}}}]",
            "kafka-cluster"},
    };
    for (String[] c : cases) {
      ConfigException e = Assert.expectThrows(ConfigException.class,
          () -> new ClusterRegistryService(c[0], mapper, null));
      Assert.assertTrue(e.getMessage().contains("cluster.registry.clusters"), e.getMessage());
      Assert.assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }

  @Test
  public void reconfigureLoadsAndDeleteRestoresTheStartupValue() {
    ClusterRegistryService service = new ClusterRegistryService(
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB, mapper, null);
    // The default registry holds four clusters, one of KSQL type. A null type applies no filter.
    Assert.assertEquals(service.clusters(null).size(), 4);
    Assert.assertEquals(service.clusters(ClusterType.KSQL_CLUSTER).size(), 1);
    service.reconfigure("[{\"clusterName\":\"one\",\"scope\":{\"clusters\":{\"kafka-cluster\":\"k\"}}}]");
    Assert.assertEquals(service.clusters(null).size(), 1);
    Assert.assertEquals(service.cluster("one").scope(), Scope.kafkaClusterScope("k"));
    service.reconfigure(null);
    Assert.assertEquals(service.clusters(null).size(), 4);
    Assert.assertThrows(IllegalArgumentException.class, () -> ClusterRegistryService.validate(
        Collections.singletonList(new ClusterInfo("x y", Scope.kafkaClusterScope("k"), null, null))));
  }
}
