/*
 * Boots a metadata cluster with no authentication and the CP_TRANSITIONAL API flavor. It then
 * checks that the v1 and v2 RBAC role endpoints both answer 200 and return the same role names in
 * the same order. Setup blocks until the server responds, and teardown shuts the clusters down and
 * frees the port the server bound.
 */
package integration.rbacapi.api;

import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class MultiVersionTest {

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.noAuth();
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.api.flavor",
        "CP_TRANSITIONAL"
    );
    rbacClusters = new RbacClusters(config);
    // The port is read from the running clusters, and teardown releases it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    // Connection refusals are ignored while the server is still coming up; the wait ends when
    // getRoleNames succeeds, or setup fails after 30 seconds.
    Awaitility.given().ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> rbacRestApi.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public static void teardownClass() {
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void testV1andV2Responses() throws IOException {
    V1RbacRestApi v1rbacRestApi = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    Response<List<V1Role>> response1 = v1rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response1);
    Assert.assertEquals(200, response1.code());

    V2RbacRestApi v2rbacRestApi = V2RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort);
    Response<List<Role>> response2 = v2rbacRestApi.getRoles().execute();
    Assert.assertNotNull(response2);
    Assert.assertEquals(200, response2.code());

    // List equality is order-sensitive: each v1 name must equal the v2 displayName at the same
    // position, so the same names in another order fail the test.
    Assert.assertEquals(
        response1.body().stream().map(V1Role::name).collect(Collectors.toList()),
        response2.body().stream().map(Role::displayName).collect(Collectors.toList()));
  }
}
