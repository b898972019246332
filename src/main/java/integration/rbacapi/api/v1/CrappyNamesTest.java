/*
 * Checks which unusual user names LDAP and the metadata service accept. The LDAP server starts
 * with only the "mds" super user, and the RBAC clusters are built on it; setUp blocks until that
 * user can call the API. Names listed in badCrappyNames must make LDAP user creation throw. Each
 * name in sketchyButOkNames must go all the way through: create the user, log in, get the Operator
 * role from the super user at the metadata cluster scope, be allowed to describe a topic, and see
 * the Kafka cluster in a visibility query. All tests share the one LDAP server, cluster set and
 * super user client.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.Lists;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class CrappyNamesTest {
  private RbacClusters rbacClusters;
  private static int actualMdsPort;
  private String mdsClusterId;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  public static final String SUPER_USER = "mds";
  /**
   * Kafka cluster scope of the metadata cluster itself, built in setUp once the cluster id is
   * known; every Operator grant here uses it.
   */
  private MdsScope testScope;
  /**
   * Client for the super user; its first successful call is what setUp waits for.
   */
  private static V1RbacRestApi brokerSuperUserClient;

  @BeforeClass
  public void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();

    final int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // only create the proper users...
    ldapCrud.createUser(SUPER_USER);

    // The LDAP port goes into the config, so LDAP must be running and the super user present
    // before the clusters are built.
    RbacClusters.Config config = KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER);
    rbacClusters = new RbacClusters(config);
    // The metadata cluster id is only known once the clusters exist; it fixes the test scope and
    // the visibility request.
    mdsClusterId = rbacClusters.metadataClusterId();
    testScope = new MdsScope(Scope.kafkaClusterScope(mdsClusterId));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Built for the super user only after the MDS port is looked up.
    brokerSuperUserClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, SUPER_USER);

    // Wait until the super user can authenticate
    Awaitility.given().ignoreException(ConnectException.class).await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerSuperUserClient.getRoleNames().execute().isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider(parallel = true)
  public Object[][] crappyNames(){
    // Parallel provider mixing spaces, wildcard, backslash, slash and plus characters with a
    // Kerberos-style principal.
    return new Object[][] {{ "bad apple" }, { "bad*apple" }, { "TestUser_\\_..+/" }, { "kafka/kafka-1.confluent.test@CONFLUENT.TEST"} };
  }

  @DataProvider
  public Object[][] badCrappyNames(){
    // Each of these names is expected to make ldapCrud.createUser throw.
    return new Object[][] { {"kafka/kafka-1.confluent.test@CONFLUENT.TEST" }, { "bad+apple" }, { "Test\\User" }, {"Test/User"} };
  }

  @DataProvider
  public Object[][] sketchyButOkNames(){
    return new Object[][] { {"Test=User"}, { "Test_User"}, { "Test..User"}, { "Test@User"}, { "bad apple" }, { "bad*apple" }, {"(Test User"},{"Test User)"},{"(Test User)"}, {"Confluent (Plataforma de Eventos As\u00edncronos) - Desarrollo"}};
  }

  /**
   * Passes only when createUser throws a RuntimeException; a name that is created without error
   * fails the test.
   */
  @Test(dataProvider="badCrappyNames", expectedExceptions = RuntimeException.class)
  public void crappyNameBreakLdap(String crappyName) {
    ldapCrud.createUser(crappyName, "password");
  }

  @Test(dataProvider="sketchyButOkNames")
  public void testLdap_sketchyButOkNames(String testUser) throws Exception {
    // The user must exist in LDAP before its client can log in.
    ldapCrud.createUser(testUser);
    String testPrincipal ="User:"+testUser;
    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, testUser  );

    // getRoleNames serves as the login check: success shows the odd name authenticated.
    Response<List<String>> userLogInResponse = userClient.getRoleNames().execute();

    Assert.assertTrue(userLogInResponse.isSuccessful());

    // The super user grants Operator at the metadata cluster scope; 204 shows the odd principal
    // string was accepted in the binding.
    int responseCode = brokerSuperUserClient.addClusterRoleForPrincipal(testPrincipal, "Operator", testScope).execute().code();
    Assert.assertEquals(204, responseCode);

    Action action = new Action(testScope.scope(), new ResourceType("Topic"), "foo", new Operation("Describe"));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(testPrincipal,  Lists.newArrayList(action));
    // One action is sent, so the first element of the result list is its decision; ALLOWED shows
    // the new binding was applied to this principal.
    Response<List<AuthorizeResult>> response = userClient.authorize(authorizeRequest).execute();
    Assert.assertTrue(response.isSuccessful(), "User able to make authorize request");
    Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

    // Empty lists with the cluster id; the check reads only the kafkaCluster flag of the first
    // response.
    VisibilityRequest visibilityRequest = new VisibilityRequest(mdsClusterId, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    Response<List<VisibilityResponse>> visibilityResponse = userClient.getVisibilityForPrincipal("User:" + testUser, Collections.singletonList(visibilityRequest)).execute();
    Assert.assertTrue(visibilityResponse.body().get(0).kafkaCluster.visible);
  }
}
