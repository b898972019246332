/*
 * Checks how the metadata server rejects or accepts role-binding request bodies, for three
 * endpoints. setUp starts a cluster and registers one cluster under a fixed name through the
 * Retrofit client. Each data provider supplies rows of expected status, a JSON body written with
 * single quotes, and an expected text in the response. Each matching test turns the quotes into
 * double quotes, POSTs the body for principal User:bob, and checks the status and the body text.
 * Rows with an empty expected message pass on status alone, since every string contains "".
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.entities.Protocol;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;
import java.util.Collections;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class RoleBindingErrorsTest {

  /**
   * This is the only name put in the registry, so rows that give clusterName 'pants' refer to a
   * cluster that does not exist and expect 404.
   */
  private final String REGISTERED_CLUSTER_NAME = "registeredCluster";

  /**
   * Created with the instance and closed in tearDown, so every test method shares one client.
   */
  private final Client client = ClientBuilder.newClient();

  private RbacClusters rbacClusters;

  private int actualMdsPort;

  /**
   * Base64 of the user:password pair that the tests send as HTTP Basic credentials.
   */
  private final String mdsUserBasicAuthStr = Base64.getEncoder()
                                               .encodeToString(("mds:mds").getBytes());


  @BeforeClass
  public void setUp() throws Throwable {

    // The cluster must be up before its MDS port can be looked up for the Retrofit client and the
    // test URLs.
    rbacClusters =
      new RbacClusters(KafkaConfigTool.justHash("mds", "bob"));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // This client is local because it is used only to register the cluster below.
    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory.build(
      MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");
    ClusterInfo testCluster =
      new ClusterInfo(REGISTERED_CLUSTER_NAME, ScopeBuilder.withKafka("kafkaTest")
                                                .build()
                                                .scope(),
        Collections.singletonList(new HostInfo("kafka.com", 10000)), Protocol.SASL_PLAINTEXT);
    // Fails setUp if registration is not accepted, because later rows depend on the registry
    // contents.
    Assert.assertTrue(brokerUserClient.updateClusters(Collections.singletonList(testCluster))
      .execute()
      .isSuccessful());

  }

  @AfterClass
  public void tearDown() {
    client.close();
    // The port is released after shutdown.
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Rows for the cluster-role endpoint, which takes a bare scope object. An empty body, a body
   * with both clusterName and clusters, and a body with three cluster ids each expect 400. The row
   * that wraps the scope in a 'scope' key also expects "Scope is empty", because this endpoint
   * does not take that wrapper. The last two rows bind SystemAdmin to bob and expect 204.
   */
  @DataProvider
  public Object[][] badMdsScopesForAddClusterRoleForPrincipal() {
    return new Object[][] {
      {400, "", "Invalid Scope : Empty Scope. Check format."},
      {400, "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }}",
          "either 'clusters' map or 'clusterName' should be specified but not both. Check format."},
      {400, "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' }}",
          "either 'clusters' map or 'clusterName' should be specified but not both. Check format."},
      {400, "{'clusters': { 'kafka-cluster' : 'KGUID' , "
          + "'connect-cluster' : 'replicator' , "
          + "'ksql-cluster' : 'ksqlClusterId' }}",
          "Invalid Scope : clusters should only contain one or two cluster id keys"},
      {404, "{ 'clusterName' : 'pants', 'clusters': { }}", "No cluster found for"},
      {404, "{ 'clusterName' : 'pants' }", "No cluster found for"},
      {400, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }}}",
          "Invalid Scope : Scope is empty. Check format."
      },
      {400, "{  'clusters': {  } }", "Invalid Scope : Scope is empty. Check format."},
      {400, "{ }", "Invalid Scope : Scope is empty. Check format."},
      // good cases
      {204, "{ 'clusters': { 'kafka-cluster': 'KGUID' } }", ""},
      {204, "{ 'clusters': { 'kafka-cluster': 'KGUID' , 'connect-cluster' : 'replicator' } }", ""},
    };
  }

  /**
   * The parameter name badMdsScopeJavason is kept from the signature. It holds the single-quoted
   * text; the double-quoted JSON sent is badMdsScopeJson.
   */
  @Test(dataProvider = "badMdsScopesForAddClusterRoleForPrincipal")
  public void badMdsScopeTestForAddClusterRoleForPrincipal(int expectedStatus,
                                                           String badMdsScopeJavason,
                                                           String expectedErrorMessage) {
    String badMdsScopeJson = badMdsScopeJavason.replace("\'", "\"");
    // The URL is built as host plus ":" plus port, so the host constant must already carry the
    // scheme for client.target to accept it.
    Response response = client.target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
                          .path("/security/1.0/principals/User:bob/roles/SystemAdmin")
                          .request(MediaType.APPLICATION_JSON)
                          .header(HttpHeaders.AUTHORIZATION,
                              "Basic " + mdsUserBasicAuthStr)
                          .method("POST", Entity.json(badMdsScopeJson));
    // The status is checked before the body. A wrong status therefore fails with the assertion
    // message even when the body text would have matched.
    Assert.assertEquals(response.getStatus(),
      expectedStatus,
      "Expecting client error status code");
    String messageBody = response.readEntity(String.class);
    // This is a substring match, so the shorter expected texts in the providers also match longer
    // server messages, such as those starting with "Invalid Scope : ".
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }

  /**
   * The same bodies as the cluster-role provider, sent to the resources lookup. Only the good rows
   * differ: they expect 200 because this endpoint returns a body, where a binding returns 204.
   */
  @DataProvider
  public Object[][] badMdsScopesForGetRoleResourcesForPrincipal() {
    return new Object[][] {
      {400, "", "Invalid Scope : Empty Scope. Check format."},
      {400, "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }}",
          "either 'clusters' map or 'clusterName' should be specified but not both. Check format."},
      {400, "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' }}",
          "either 'clusters' map or 'clusterName' should be specified but not both. Check format."},
      {400, "{'clusters': { 'kafka-cluster' : 'KGUID' , "
          + "'connect-cluster' : 'replicator' , "
          + "'ksql-cluster' : 'ksqlClusterId' }}",
          "Invalid Scope : clusters should only contain one or two cluster id keys"},
      {404, "{ 'clusterName' : 'pants', 'clusters': { }}", "No cluster found for"},
      {404, "{ 'clusterName' : 'pants' }", "No cluster found for"},
      {400, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }}}",
          "Invalid Scope : Scope is empty. Check format."
      },
      {400, "{  'clusters': {  } }", "Invalid Scope : Scope is empty. Check format."},
      {400, "{ }", "Invalid Scope : Scope is empty. Check format."},
      // good cases
      {200, "{ 'clusters': { 'kafka-cluster': 'KGUID' } }", ""},
      {200, "{ 'clusters': { 'kafka-cluster': 'KGUID' , 'connect-cluster' : 'replicator' } }", ""},
    };
  }

  @Test(dataProvider = "badMdsScopesForGetRoleResourcesForPrincipal")
  public void badMdsScopeTestGetRoleResourcesForPrincipal(int expectedStatus,
                                                          String badMdsScopeJavason,
                                                          String expectedErrorMessage) {
    String badMdsScopeJson = badMdsScopeJavason.replace("\'", "\"");
    // The lookup is a POST because the scope to list travels in the request body.
    Response response = client.target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
                          .path("/security/1.0/principals"
                              + "/User:bob/roles/DeveloperRead/resources")
                          .request(MediaType.APPLICATION_JSON)
                          .header(HttpHeaders.AUTHORIZATION,
                              "Basic " + mdsUserBasicAuthStr)
                          .method("POST", Entity.json(badMdsScopeJson));
    Assert.assertEquals(response.getStatus(),
      expectedStatus,
      "Expecting client error status code");
    String messageBody = response.readEntity(String.class);
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }

  /**
   * Rows for the incremental binding endpoint, which takes an object with 'scope' and
   * 'resourcePatterns'. They cover a mixed clusterName and clusters scope, an empty pattern list,
   * pattern objects missing fields (Jackson fails to build ResourcePattern), Topic patterns paired
   * with a non-Kafka cluster type, an unregistered cluster name, a missing or empty scope, and a
   * missing body or patterns. The final two rows show that omitting patternType is still accepted
   * with 204.
   */
  @DataProvider
  public Object[][] badMdsScopesForIncrementallyRoleResourcesForPrincipal() {
    return new Object[][] {
      {400, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid Scope : either 'clusters' map or"
              + " 'clusterName' should be specified but not both. Check format."},
      {400, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }},"
          + " 'resourcePatterns' : [ ] }",
          "Invalid Scope : either 'clusters' map or"
              + " 'clusterName' should be specified but not both. Check format."},
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' :"
          + " 'replicator' }}, 'resourcePatterns' : [ ] }",
          "Resources must be specified for role"},
      {400, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID',"
          + " 'connect-cluster' : 'replicator' }}, 'resourcePatterns' : [ { } ] }",
          "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"},
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic'}] }",
          "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"},
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, "
          + "'resourcePatterns' : [ { 'name': 'Topic1'}] }",
          "Cannot construct instance of `io.confluent.security.authorizer.ResourcePattern`"},

      //bad resource type for type of cluster
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'connect-cluster' :"
          + " 'replicator' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid scope resource type binding with cluster"
              + " type : connect-cluster and resource type : Topic"},
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'ksql-cluster' :"
          + " 'replicator' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid scope resource type binding"
              + " with cluster type : ksql-cluster and resource type : Topic"},
      {400, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID', 'schema-registry-cluster' :"
          + " 'replicator' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid scope resource type binding"
              + " with cluster type : schema-registry-cluster and resource type : Topic"},

      //bad cluster in incremental role request
      {404, "{ 'scope' : { 'clusterName' : 'pants'},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "No cluster found for"},
      {404, "{ 'scope' : { 'clusterName' : 'pants', 'clusters': { } },"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "No cluster found for"},
      {400, "{ 'scope' : { },"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid Scope : Scope is empty. Check format."},
      {400, "{ 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }",
          "Invalid Scope : Empty Scope. Check format."},

      // missing request body or resource patterns
      {400, "", "Adding a rolebinding for a resource role requires a Request body"},
      {400, "{  }", "Adding a rolebinding for a resource role requires a Resource Request body"},
      {400, "{ 'scope' : {'clusters': { 'kafka-cluster' : 'KGUID' , "
          + "'connect-cluster' : 'replicator' }}}",
          "Adding a rolebinding for a resource role requires a Resource Request body"},
      {400, "{ 'scope' : {'clusters': { 'kafka-cluster' : 'KGUID'}}}",
          "Adding a rolebinding for a resource role requires a Resource Request body"},
      {400, "{ 'scope' : {'clusterName' : 'pants'}}",
          "Adding a rolebinding for a resource role requires a Resource Request body"},

      //good requests
      {204, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1',"
          + " 'patternType' : 'LITERAL' }] }", ""},
      {204, "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }},"
          + " 'resourcePatterns' : [ { 'resourceType' : 'Topic', 'name' : 'Topic1'}] }", ""}
    };
  }

  @Test(dataProvider = "badMdsScopesForIncrementallyRoleResourcesForPrincipal")
  public void badMdsScopeTestIncrementallyAddRoleResourcesForPrincipal(int expectedStatus,
                                                              String badMdsScopeJavason,
                                                              String expectedErrorMessage) {
    // The conversion is plain text replacement. Empty and whitespace-only bodies pass through
    // unchanged, so the "" row sends an empty entity.
    String badMdsScopeJson = badMdsScopeJavason.replace("\'", "\"");
    Response response = client.target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
                          .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
                          .request(MediaType.APPLICATION_JSON)
                          .header(HttpHeaders.AUTHORIZATION,
                              "Basic " + mdsUserBasicAuthStr)
                          .method("POST", Entity.json(badMdsScopeJson));
    // The good rows leave DeveloperRead on Topic1 bound to bob, and nothing in this class removes
    // it.
    Assert.assertEquals(response.getStatus(),
      expectedStatus,
      "Expecting client error status code");
    String messageBody = response.readEntity(String.class);
    MatcherAssert.assertThat(messageBody, CoreMatchers.containsString(expectedErrorMessage));
  }
}
