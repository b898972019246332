/*
 * Checks that requests sent to either of two metadata server nodes give the same results, for the
 * cluster registry, for registry entries named with unusual Unicode strings, and for role
 * bindings. setUp starts an LDAP server with the needed users and starts the clusters against it.
 * It then records each node's HTTP port and builds NODE1 and NODE2 from them. It waits until node
 * one answers before any test runs. Each test then sends HTTP requests with Basic authentication
 * to one or both nodes. teardownClass stops everything and releases both ports.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.glassfish.jersey.client.ClientConfig;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;

@Test(groups = "classParallelTests")
public class ProxyServletRewriteTest {
  /**
   * Jackson builds one instance per JSON object in the fixture file by passing its "testString"
   * value to the annotated constructor.
   */
  public static class UnicodeNameTestFixture {
    @JsonProperty
    String testString;

    public UnicodeNameTestFixture(@JsonProperty("testString") String testString) {
      this.testString = testString;
    }
  }

  /**
   * Used as both user name and password for the Retrofit client built in setUp, so the LDAP entry
   * created for it must accept that pair.
   */
  private static final String BROKER_USER = "kafka";

  /**
   * Only the name of this principal is used, as one of the LDAP users created in setUp.
   */
  private static final KafkaPrincipal USER_ADMIN =
      RoleCrudUtil.userPrincipal("cross_cluster_user_admin");

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;
  private static int node1MDSPort;
  private static int node2MDSPort;
  private Client client;
  private static V1RbacRestApi brokerUserClient;

  public static String NODE1;
  public static String NODE2;
  public static String REGISTRY_PATH = "security/1.0/registry/clusters";
  private static String TEST_PASSWORD = "mds";

  private static String basicAuthStr;
  private static String MDS_USER = "mds";

  @BeforeClass
  public void setUp() throws Exception {
    // The server starts with no users, so every account the tests log in with is created here,
    // before the cluster config that points at this port.
    ldapServer = LdapServer.defaultServerNoUsers()
        .start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(
        Arrays.asList(
            BROKER_USER,
            USER_ADMIN.getName()
        )
    );
    ldapCrud.createUser(MDS_USER);
    RbacClusters.Config config =
        KafkaConfigTool.ldapWithTokensTwoNodes(actualLdapPort, MDS_USER);
    // Seeds the registry with the stub JSON so the kafka-cluster query in
    // verifyProxyRewriteWithQueryParam has entries to return.
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    rbacClusters = new RbacClusters(config);
    node1MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Index 1 selects the second node; the single-argument call above gives the first node's port.
    node2MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, 1);
    brokerUserClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        node1MDSPort, BROKER_USER, BROKER_USER);
    NODE1 = "http://localhost:" + node1MDSPort;
    NODE2 = "http://localhost:" + node2MDSPort;

    basicAuthStr = MDS_USER + ":" + TEST_PASSWORD;
    // Replaces the "user:password" text with its Base64 form, which every request sends after
    // "Basic ".
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
    final ClientConfig clientConfig = new ClientConfig();
    // Suppress Jersey's HTTP compliance checks on outgoing requests.
    clientConfig.property("jersey.config.client.suppressHttpComplianceValidation", true);

    // This one client sends every request in the class, including the DELETE with a JSON body in
    // verifyProxyRewriteRBACCRUD, which Jersey's compliance check would reject.
    client = ClientBuilder.newClient(clientConfig);
    // Connection refusals are ignored while the server starts. If getRoleNames has not succeeded
    // within 30 seconds, setUp throws and the class's tests do not run.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await().atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());
  }

  @Test
  public void verifyProxyRewriteWithQueryParam() {
    // String.format with no arguments returns REGISTRY_PATH unchanged, since it holds no format
    // specifiers.
    Response response = client.
        target(NODE1)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);
    String leaderClusterList = response.readEntity(String.class);

    response = client.
        target(NODE2)
        .path(String.format(REGISTRY_PATH))
        .queryParam("q", "clusterType=kafka-cluster")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);
    String followerClusterList = response.readEntity(String.class);

    //verify node2 (follower) result has invoked leader result via rewrite rule
    Assert.assertEquals(leaderClusterList, followerClusterList);
  }


  /**
   * With N fixtures this returns 2N rows, each string first paired with NODE1 and then with NODE2.
   * Because parallel is false, the rows run one after another.
   */
  @DataProvider(parallel = false)
  public Iterator<Object[]> allowedUnicodeCharactersData() {
    List<UnicodeNameTestFixture> fixtures = MdsJsonUtil.joltJsonUtil.classpathToType(
        "/testfixtures/allowed-unicode-characters-json-blobs.json",
        new TypeReference<List<UnicodeNameTestFixture>>() {
        }
    );
    List<Object[]> listObject = fixtures.stream()
        .map(fix -> new Object[]{fix.testString, NODE1})
        .collect(Collectors.toList());

    listObject.addAll(
        fixtures.stream()
            .map(fix -> new Object[]{fix.testString, NODE2})
            .collect(Collectors.toList())
    );
    return listObject.iterator();
  }

  @Test(dataProvider = "allowedUnicodeCharactersData")
  public void verifyProxyRewriteClusterRegistryCRUD(String rawData, String node)
      throws UnsupportedEncodingException {
    // Create cluster in given node.

    String cluster = String.format(
        "[{ 'clusterName': '%s',  'scope': {"
            + " 'clusters': { 'kafka-cluster': 'kafka-cluster-%d' } },"
            + "  'hosts': [ { 'host': 'localhost', 'port':" + " 8001 } ],"
            + "  'protocol': 'SASL_PLAINTEXT'}]", rawData,
        TestIndependenceUtil.getUniqueInteger()
    );

    // The unique integer gives each row its own kafka-cluster id. Swapping single quotes for
    // double quotes turns the literal into valid JSON.
    String clusterInfo = cluster.replace("'", "\"");
    Response response = client.
        target(node)
        .path(String.format(REGISTRY_PATH))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .post(Entity.json(clusterInfo));
    Assert.assertEquals(response.getStatus(), 204);

    // Get cluster info from given node.
    String encoded = URLEncoder.encode(rawData, StandardCharsets.UTF_8.toString());
    // URLEncoder does form encoding, so a space becomes "+". The name read and deleted below is
    // this encoded form of the name that was posted.
    response = client.
        target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .get();
    Assert.assertEquals(response.getStatus(), 200);

    // Delete cluster in given node.
    response = client.
        target(node)
        .path(String.format(REGISTRY_PATH + "/%s", encoded))
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .delete();
    // Deleting the entry returns the registry to its earlier state, so the next row, which may use
    // the same name on the other node, starts clean.
    Assert.assertEquals(response.getStatus(), 204);
  }

  /**
   * One row per node, so each binding test runs once against each node.
   */
  @DataProvider
  public static Object[][] nodesData() {
    return new Object[][] { {NODE1}, {NODE2}};
  }

  @Test(dataProvider = "nodesData")
  public void verifyProxyRewriteRBACCRUD(String node) {
    // Bind a role given a scope in given node.
    String scope =
          "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }},"
            + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
            + " 'patternType' : 'LITERAL' }] }";
    scope = scope.replace("\'", "\"");
    Response response = client.
        target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(scope));
    Assert.assertEquals(response.getStatus(), 204);

    // Get role from given node.
    String listScope =
        "{ 'clusters': { 'kafka-cluster': 'KGUID' } }";
    listScope = listScope.replace("'", "\"");

    // The list request sends its scope as a POST body, which is why it uses method("POST") rather
    // than get().
    response = client.
        target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/resources")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .method("POST", Entity.json(listScope));
    Assert.assertEquals(response.getStatus(), 200);

    // Delete a role given a scope in given node.
    response = client.
        target(node)
        .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Basic " + basicAuthStr)
        .build("DELETE", Entity.json(scope))
        .invoke();
    // The DELETE carries the same scope body as the bind, so it removes the exact binding created
    // above and leaves bob with no DeveloperRead binding for the next node's run.
    Assert.assertEquals(response.getStatus(), 204);
  }

  @AfterClass
  public void teardownClass() {
    client.close();
    ldapServer.stop();
    // A shutdown that fails only because of a TimeoutException is tolerated. Any other
    // RuntimeException is thrown again.
    try {
      rbacClusters.shutdown();
    } catch (RuntimeException e) {
      if (!(e.getCause() instanceof TimeoutException)) {
        throw e;
      }
    } finally {
      // This runs in finally, so both ports are released even when shutdown throws.
      MdsTestUtil.releasePort(node1MDSPort);
      MdsTestUtil.releasePort(node2MDSPort);
    }
  }
}
