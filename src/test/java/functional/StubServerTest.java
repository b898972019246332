/*
 * Runs one stub server for the class, with BASIC logins for admin, alice and bob, and User:admin
 * as the only super user, and checks it through the 1.0 client. The shared api field is logged in
 * as admin. The scope field names the Kafka cluster StubMetadataClusterId, which every binding and
 * authorize call here uses. All tests write to the same server, so bindings are removed within
 * their test (bob) or use a principal no other test uses (carol). The registry tests delete the
 * clusters they add, so each other's cluster counts still hold.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The stub server through the 1.0 client: role bindings, authorize, visibility, the
 * cluster registry (saved through the admin client and reconfigure).
 */
public class StubServerTest {

  private KafkaHttpServerImpl server;
  private V1RbacRestApi api;
  /**
   * A Kafka-cluster scope for the stub's metadata cluster id; the visibility request below names
   * the same id.
   */
  private final MdsScope scope = new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"));

  @BeforeClass
  public void setUp() throws Exception {
    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    params.put("authentication.method", "BASIC");
    params.put("stub.validusers", "admin,alice,bob");
    params.put("super.users", "User:admin");
    server = StubApplicationUtil.createStubServer(params);
    StubApplicationUtil.startStubServer(server);
    // The shared client for the super user, so its grants and registry writes are not refused.
    api = V1RbacRetrofitFactory.build("http://localhost", server.getPrimaryPort(), "admin");
  }

  @AfterClass
  public void tearDown() throws Exception {
    StubApplicationUtil.tearDownStubServer(server);
  }

  /**
   * The client is the caller and principal is the one checked, so the admin can ask about both bob
   * and alice. It sends one Read action on topic orders in scope and returns the per-action
   * results, one element long.
   */
  private List<AuthorizeResult> authorize(V1RbacRestApi client, String principal) throws Exception {
    return client.authorize(new AuthorizeRequest(principal, Collections.singletonList(new Action(
        scope.scope(), new ResourceType("Topic"), "orders", new Operation("Read"))))).execute().body();
  }

  /**
   * Follows one binding through its life: refused to a caller without rights, granted by the
   * admin, read back, used by authorize and visibility, then removed.
   */
  @Test
  public void bindingsDecideAuthorizeAndNeedRights() throws Exception {
    V1RbacRestApi alice = V1RbacRetrofitFactory.build("http://localhost", server.getPrimaryPort(), "alice");
    ResourcesRequest orders = new ResourcesRequest(scope, Collections.singletonList(
        new ResourcePattern("Topic", "orders", PatternType.LITERAL)));
    // alice has no rights to grant
    Assert.assertEquals(alice.addRoleResourcesForPrincipal("User:alice", "DeveloperRead", orders)
        .execute().code(), 403);
    // A 204 on success. The pattern list read back next equals exactly the one pattern sent.
    Assert.assertEquals(api.addRoleResourcesForPrincipal("User:bob", "DeveloperRead", orders)
        .execute().code(), 204);
    Assert.assertEquals(api.getRoleResourcesForPrincipal("User:bob", "DeveloperRead", scope)
        .execute().body(), orders.resourcePatterns());
    // Only bob holds the binding, so the same question is ALLOWED for bob and DENIED for alice.
    Assert.assertEquals(authorize(api, "User:bob"), Collections.singletonList(AuthorizeResult.ALLOWED));
    Assert.assertEquals(authorize(api, "User:alice"), Collections.singletonList(AuthorizeResult.DENIED));
    // alice may ask about bob's visibility, and the cluster StubMetadataClusterId is reported
    // visible for him while his binding exists.
    Assert.assertTrue(alice.getVisibilityForPrincipal("User:bob", Collections.singletonList(
        new VisibilityRequest("StubMetadataClusterId", null, null, null))).execute().body()
        .get(0).kafkaCluster.visible);
    // Removing the binding's only pattern takes the Read grant away again.
    Assert.assertEquals(api.removeRoleResourcesForPrincipal("User:bob", "DeveloperRead", orders)
        .execute().code(), 204);
    Assert.assertEquals(authorize(api, "User:bob"), Collections.singletonList(AuthorizeResult.DENIED));
  }

  /**
   * A cluster role holds no resource patterns. Removing a pattern it never had still returns 204
   * and leaves the binding in place, as the ALLOWED answer shows.
   */
  @Test
  public void removingResourcesKeepsABindingWithoutResources() throws Exception {
    Assert.assertEquals(api.addClusterRoleForPrincipal("User:carol", "SystemAdmin", scope)
        .execute().code(), 204);
    Assert.assertEquals(api.removeRoleResourcesForPrincipal("User:carol", "SystemAdmin",
        new ResourcesRequest(scope, Collections.singletonList(
            new ResourcePattern("Topic", "orders", PatternType.LITERAL)))).execute().code(), 204);
    Assert.assertEquals(authorize(api, "User:carol"), Collections.singletonList(AuthorizeResult.ALLOWED));
  }

  /**
   * A second delete of the same name returns 404, not 204, and the list is empty afterwards.
   */
  @Test
  public void clusterRegistryIsSavedListedAndDeleted() throws Exception {
    ClusterInfo cluster = new ClusterInfo("orders-cluster", Scope.kafkaClusterScope("K9"),
        Arrays.asList(new HostInfo("localhost", 9092)), Protocol.SASL_PLAINTEXT);
    Assert.assertEquals(api.updateClusters(Collections.singletonList(cluster)).execute().code(), 204);
    // With a null filter, the list holds every registered cluster, here only the one just saved.
    Assert.assertEquals(api.getClusters(null).execute().body(), Collections.singletonList(cluster));
    Assert.assertEquals(api.getNamedCluster("orders-cluster").execute().body(), cluster);
    Assert.assertEquals(api.deleteNamedCluster("orders-cluster").execute().code(), 204);
    Assert.assertEquals(api.deleteNamedCluster("orders-cluster").execute().code(), 404);
    Assert.assertTrue(api.getClusters(null).execute().body().isEmpty());
  }

  /**
   * Runs four single-cluster updates at once on four threads. Each must return 204 and the
   * registry must end with all four, so no update may overwrite another's write.
   */
  @Test
  public void concurrentRegistryUpdatesAreAllKept() throws Exception {
    ExecutorService executor = Executors.newFixedThreadPool(4);
    List<Future<Integer>> adds = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      ClusterInfo cluster = new ClusterInfo("c" + i, Scope.kafkaClusterScope("K" + i),
          Arrays.asList(new HostInfo("localhost", 9092)), Protocol.SASL_PLAINTEXT);
      // Each task captures the cluster from its own loop pass, because the lambda cannot use i,
      // which is not effectively final.
      adds.add(executor.submit(
          () -> api.updateClusters(Collections.singletonList(cluster)).execute().code()));
    }
    // get blocks until the call ends and rethrows a failed call as ExecutionException, which fails
    // the test.
    for (Future<Integer> add : adds) {
      Assert.assertEquals(add.get().intValue(), 204);
    }
    executor.shutdown();
    // The count of 4 holds only if no other test left clusters behind. The deletes below keep that
    // true for later tests.
    Assert.assertEquals(api.getClusters(null).execute().body().size(), 4);
    for (int i = 0; i < 4; i++) {
      Assert.assertEquals(api.deleteNamedCluster("c" + i).execute().code(), 204);
    }
  }
}
