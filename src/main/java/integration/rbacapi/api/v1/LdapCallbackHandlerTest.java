/*
 * Checks how login through LDAP reacts to different failures, judged only by the HTTP status of a
 * role-names request. The LDAP server starts with only the "mds" super user, the RBAC clusters are
 * built on it, and setUp waits up to 30 seconds for that user to authenticate. Each case creates
 * an LDAP user whose name is the only input that differs between cases, then logs in as that user.
 * Names in failureCases must end in 401, and names in passingCases in 200. Both providers run in
 * parallel against the one shared LDAP server and cluster set.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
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
public class LdapCallbackHandlerTest {

  private LdapCrud ldapCrud;
  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private static int actualMdsPort;

  public static final String SUPER_USER = "mds";
  /**
   * Used only in setUp, to wait until the metadata service accepts logins.
   */
  private static V1RbacRestApi brokerSuperUserClient;

  @BeforeClass
  public void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Only the super user exists before the clusters start; each test user is added later by its
    // own case.
    ldapCrud.createUsers(SUPER_USER);

    // The LDAP port goes into the cluster config, so the LDAP server must already be running.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, SUPER_USER));

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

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

  /**
   * Verify that schema & naming errors should result in login failure.
   */
  @DataProvider(parallel = true)
  public static Object[][] failureCases(){

    // Each row is a label plus a user name; only the name reaches LDAP, and each case is expected
    // to end in a failed login.
    return new Object[][]{
        // Generic naming and schema errors fail at once; other errors fail only when repeated.
        { "Single generic naming exception fails", "user-fail-once-0-naming_generic-" },
        { "Single schema exception fails", "user-fail-once-1-schema-" },
        { "Repeated communication exceptions fail", "user-kaboom-communication-" },
        { "Repeated generic naming exception fails", "user-kaboom-naming_generic-" },
        { "Repeated naming exception fails", "user-kaboom-naming_closed-" },
        { "Repeated naming exception fails", "user-kaboom-naming_timeout-" }
    };
  }

  /**
   * Verify that fatal errors cause us to just force an authentication failure.
   */
  @Test(dataProvider = "failureCases")
  public void failureCases(String testName, String  userName) throws IOException {
    // A fresh LDAP entry for this case's name, created before the login attempt.
    ldapCrud.createUser(userName);

    V1RbacRestApi userClient = V1RbacRetrofitFactory
    .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);

    // getRoleNames serves as the login probe; it needs no roles to succeed.
    Response<List<String>> response = userClient.getRoleNames().execute();

    Assert.assertFalse(response.isSuccessful());
    // Both a failed response and exactly 401 are required, so a server error would not pass as a
    // login failure.
    Assert.assertEquals(401, response.code());
  }

  @DataProvider(parallel = true)
  public static Object[][] passingCases(){
    // "alice" is the control case; the other names pair a single failure with the expectation that
    // login still works.
    return new Object[][] {
        { "Standard users is fine", "alice" },
        { "Single communication exception passes", "user-fail-once-2-communication-" },
        { "Single naming closed exception passes", "user-fail-once-3-naming_closed-" },
        { "Single naming timeout exception passes", "user-fail-once-4-naming_timeout-"}
    };
  }

  /**
   * Verify that a single connection-related naming exception still lets the login succeed.
   */
  @Test(dataProvider = "passingCases")
  public void singleConnectionExceptionPasses(String testName, String  userName) throws IOException {
    ldapCrud.createUser(userName);

    V1RbacRestApi userClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, userName);

    // The same probe as in failureCases, so the two sets of results can be compared directly.
    Response<List<String>> response = userClient.getRoleNames().execute();

    Assert.assertTrue(response.isSuccessful());
    // Requires exactly 200, the normal success status of getRoleNames.
    Assert.assertEquals(200, response.code());
  }

}
