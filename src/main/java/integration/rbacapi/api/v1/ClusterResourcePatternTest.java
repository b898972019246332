/*
 * Integration tests that grant the ResourceOwner role on Kafka topic resource patterns through the
 * v1 RBAC REST API and check only the HTTP status code of each grant. One LDAP server and one RBAC
 * cluster set are started once per class and shared through static fields by every test in it.
 * Each test works in its own freshly named Kafka cluster scope, so tests running in the parallel
 * group never share role bindings. The path is always the same: bind user-admin as UserAdmin at
 * the new scope, create the owner in LDAP, send one ResourcesRequest, and expect 204 for an
 * accepted pattern or 400 for a rejected one.
 */
package integration.rbacapi.api.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class ClusterResourcePatternTest {
  /**
   * Passed with the LDAP port to KafkaConfigTool.justLDAPv1 to build the cluster config; this
   * class never creates it in LDAP.
   */
  private static final String BROKER_USER = "kafka";
  private static RbacClusters rbacClusters;
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static final String USER_ADMIN = "user-admin";
  /**
   * Logs in as user-admin, with the same string as user name and password; every grant in this
   * class is sent through this client.
   */
  private static V1RbacRestApi userAdminClient;
  /**
   * Known only after the clusters start; tearDown hands it back through MdsTestUtil.releasePort.
   */
  private static int actualMdsPort;

  @BeforeClass
  public static void setUp() throws Exception {
    // The LDAP server has to start first, because its bound port feeds both the LDAP client and
    // the cluster config below.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    final int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Created before the clusters start, so the account already exists when userAdminClient sends
    // its first request.
    ldapCrud.createUser(USER_ADMIN);
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
    // The MDS port is read back from the running clusters rather than fixed, so the client must be
    // built after this lookup.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    userAdminClient = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMIN, USER_ADMIN);
  }

  @AfterClass
  public static void tearDown() {
    // Stops everything setUp started: LDAP, then the clusters, then frees the port.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void kafkaClusterValidResourcePatternTest() throws Throwable {
    // A unique suffix gives each test its own cluster scope, for example "kafka-17", so parallel
    // tests cannot see each other's bindings.
    String name = "kafka-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope testScope = ScopeBuilder.withKafka(name).build();
    // Gives user-admin the UserAdmin role at this scope, with an empty resource set; the grant
    // below then runs as user-admin within that scope.
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", testScope.scope(), Collections.emptySet());
    // The owner also gets a unique name and is created in LDAP before the grant is sent.
    KafkaPrincipal testResourceOwnerPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    List<ResourcePattern> patternsToGrant = Arrays.asList(
        new ResourcePattern("Topic", "topic-A", PatternType.LITERAL)
    );
    // KafkaPrincipal.toString yields the "User:testUser-N" form that the endpoint takes as
    // principal; a plain literal topic pattern is expected to be accepted with 204.
    Assert.assertEquals(204, userAdminClient.addRoleResourcesForPrincipal(
        testResourceOwnerPrincipal.toString(),"ResourceOwner",
        new ResourcesRequest(testScope, patternsToGrant)
    ).execute().code());
  }

  @Test
  public void kafkaClusterInvalidResourcePatternNameTest() throws Throwable {
    // 1000 random letters, so the topic name is far longer than in the accepted case while the
    // pattern type stays LITERAL.
    String longNameOfResource = generateRandomString(1000);
    String name = "kafka-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope testScope = ScopeBuilder.withKafka(name).build();
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", testScope.scope(), Collections.emptySet());
    KafkaPrincipal testResourceOwnerPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    List<ResourcePattern> patternsToGrant = Arrays.asList(
        new ResourcePattern("Topic", longNameOfResource, PatternType.LITERAL)
    );
    // The request differs from the valid case only in the name length, so the 400 ties the
    // rejection to the name.
    Assert.assertEquals(400, userAdminClient.addRoleResourcesForPrincipal(
        testResourceOwnerPrincipal.toString(),"ResourceOwner",
        new ResourcesRequest(testScope, patternsToGrant)
    ).execute().code());
  }

  @Test
  public void kafkaClusterValidResourcePatternTypeButLiteralPrefixedTest() throws Throwable {
    String name = "kafka-" + TestIndependenceUtil.getUniqueInteger();
    MdsScope testScope = ScopeBuilder.withKafka(name).build();
    rbacClusters.assignRole("User", USER_ADMIN, "UserAdmin", testScope.scope(), Collections.emptySet());
    KafkaPrincipal testResourceOwnerPrincipal = userPrincipal("testUser-" + TestIndependenceUtil.getUniqueInteger());
    ldapCrud.createUser(testResourceOwnerPrincipal.getName());

    // Same topic name "topic-A" as the accepted case; only the pattern type differs, so the
    // expected 400 comes from CONFLUENT_ALL_TENANT_LITERAL alone.
    List<ResourcePattern> patternsToGrant = Arrays.asList(
        new ResourcePattern("Topic", "topic-A", PatternType.CONFLUENT_ALL_TENANT_LITERAL)
    );
    Assert.assertEquals(400, userAdminClient.addRoleResourcesForPrincipal(
        testResourceOwnerPrincipal.toString(),"ResourceOwner",
        new ResourcesRequest(testScope, patternsToGrant)
    ).execute().code());
  }

  /**
   * Builds len characters, each picked uniformly from the 52 ASCII letters by an unseeded Random,
   * so the string differs on each run; len 0 gives an empty string.
   */
  private static String generateRandomString(int len) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    Random rnd = new Random();
    StringBuilder sb = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      sb.append(chars.charAt(rnd.nextInt(chars.length())));
    }
    return sb.toString();
  }

  /**
   * Always uses the "User" principal type, so toString gives "User:" followed by the name.
   */
  private static KafkaPrincipal userPrincipal(String username) {
    return new KafkaPrincipal("User", username);
  }
}
