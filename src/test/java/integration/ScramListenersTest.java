/*
 * Starts an LDAP server holding the user mds, and an RBAC cluster pair whose broker listener ports
 * start from a free port found during setup. The metadata server's HTTP listener is set to port 0,
 * so the OS picks its port and it is looked up later. admin builds a Kafka AdminClient that logs
 * in as mds over SASL_PLAINTEXT with SCRAM-SHA-256 and the given password. The first test checks
 * that the right password works, a wrong one fails, and the same account can write a binding over
 * HTTP. The second test writes four bindings for carol at once.
 */
package integration;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * The SASL listeners MdsInABox prints: SCRAM-SHA-256 logins of mds/mds-secret, and an MDS
 * whose own Kafka clients log in the same way and keep its role bindings in a topic.
 */
public class ScramListenersTest {

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int kafkaListenerPortBase;

  @BeforeClass
  public void setUp() throws Exception {
    // The server starts empty, so the mds account created next is its one user.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    new ExampleComLdapCrud(ldapServer.actualPort()).createUsers("mds");
    // Binding port 0 yields a free port number. The socket is closed at once so the broker can
    // take that port.
    try (ServerSocket first = new ServerSocket(0)) {
      kafkaListenerPortBase = first.getLocalPort();
    }
    // ldapWithTokens takes this port as the base of the broker's listener ports, and admin
    // connects to the same number.
    rbacClusters = new RbacClusters(
        KafkaConfigTool.ldapWithTokens(ldapServer.actualPort(), "mds", kafkaListenerPortBase)
            .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "http://0.0.0.0:0"));
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
    ldapServer.stop();
  }

  /**
   * Each call makes a new client, which callers close with try-with-resources. The password is
   * placed inside the JAAS line's quotes exactly as given.
   */
  private AdminClient admin(String password) {
    Properties props = new Properties();
    props.put("bootstrap.servers", "localhost:" + kafkaListenerPortBase);
    props.put("security.protocol", "SASL_PLAINTEXT");
    props.put("sasl.mechanism", "SCRAM-SHA-256");
    props.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule "
        + "required username=\"mds\" password=\"" + password + "\";");
    return AdminClient.create(props);
  }

  @Test
  public void scramLoginsReachKafkaAndTheMetadataServer() throws Exception {
    try (AdminClient admin = admin("mds-secret")) {
      // Listing topics needs a successful SCRAM login. Finding _confluent-metadata-auth shows the
      // login reached the broker that holds it.
      Assert.assertTrue(admin.listTopics().names().get().contains("_confluent-metadata-auth"));
    }
    try (AdminClient admin = admin("wrong")) {
      // The failed login shows up as an ExecutionException when the future is read, not when the
      // client is created.
      Assert.expectThrows(ExecutionException.class, () -> admin.listTopics().names().get());
    }
    // The metadata server was given port 0 in setUp, so its bound port has to be looked up.
    int port = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // The mds account, now over HTTP, grants bob DeveloperRead on topic t and expects 204.
    Assert.assertEquals(V1RbacRetrofitFactory.build("http://localhost", port, "mds")
        .addRoleResourcesForPrincipal("User:bob", "DeveloperRead", new ResourcesRequest(
            new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId())),
            Collections.singletonList(new ResourcePattern("Topic", "t", PatternType.LITERAL))))
        .execute().code(), 204);
  }

  /**
   * Runs four grants for carol at once, one each for topics t0 to t3, all under the same role and
   * scope. The final read must list all four patterns, so no concurrent write may drop another's.
   */
  @Test
  public void concurrentBindingWritesAreAllKept() throws Exception {
    V1RbacRestApi api = V1RbacRetrofitFactory.build("http://localhost",
        MdsTestUtil.lookupActualMdsPort(rbacClusters), "mds");
    MdsScope scope = new MdsScope(Scope.kafkaClusterScope(rbacClusters.metadataClusterId()));
    ExecutorService executor = Executors.newFixedThreadPool(4);
    List<Future<Integer>> adds = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      // Built before submit, so each task captures its own request rather than the changing i.
      ResourcesRequest request = new ResourcesRequest(scope, Collections.singletonList(
          new ResourcePattern("Topic", "t" + i, PatternType.LITERAL)));
      adds.add(executor.submit(() -> api.addRoleResourcesForPrincipal("User:carol",
          "DeveloperRead", request).execute().code()));
    }
    for (Future<Integer> add : adds) {
      Assert.assertEquals(add.get().intValue(), 204);
    }
    executor.shutdown();
    Assert.assertEquals(api.getRoleResourcesForPrincipal("User:carol", "DeveloperRead", scope)
        .execute().body().size(), 4);
  }
}
