/*
 * Exercises a role-binding service's v2 REST API for two cloud lifecycle operations: removing
 * every role binding under a scope, and duplicating one organization's bindings into another
 * organization. Each test builds a resource name for an organization, environment and
 * cloud-cluster chain, seeds one admin per level through the inherited superuser client, and reads
 * the admin sets back through checkRolesForHierarchy. The superuser client makes the privileged
 * calls and does all verification, while userClient acts as the class's own user to show that this
 * caller gets 403. setup must create that user before its client is built, and each test seeds
 * roles before checking counts.
 */
package cloud.meldenia;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertEqualsDeep;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.ConfluentResourceName;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Call;
import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

@Test
public class V2CloudLifecycleTest extends ParityTestBase {
  /**
   * A per-class name from uniquify. Several tests grant this user roles, so checkRolesForHierarchy
   * leaves it out of every admin count.
   */
  private final String USER = TestIndependenceUtil.uniquify("u-lifecycle");

  /**
   * Acts as USER; built in setup, so it is null until that has run.
   */
  private V2RbacRestApi userClient;
  /**
   * Shared by all tests to canonicalize resource-name strings and resolve them to scopes.
   */
  private static final ConfluentCloudCrnAuthority authority = new ConfluentCloudCrnAuthority(10);

  /**
   * Runs once before the tests; the user is created first so the client built next can act as it.
   */
  @BeforeClass
  public void setup() throws IOException {
    ldapCrud.createUsers(new String[]{USER});
    userClient = V2RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER);
  }

  /**
   * Seeds exactly one role at each of the three levels, each for a principal made by uniquify, so
   * that a following check sees one admin per level besides USER.
   */
  private void setAllRolesForHierarchy(ConfluentResourceName clusterName)
      throws CrnSyntaxException, IOException {

    // The organization and environment scopes are found by walking up from the cluster scope, so
    // the name must end in a cloud-cluster.
    assertEquals(clusterName.resourceType(), "cloud-cluster");
    Scope clusterScope = authority.resolveScopePattern(clusterName).scope();
    // Bindings are added through the superuser client and each call must return a 2xx status, or
    // the test stops here before any counting.
    assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(
        TestIndependenceUtil.uniquify("u-org")), "OrganizationAdmin",
        new MdsScope(clusterScope.ancestorWithBindingScope("organization"))
        ).execute().isSuccessful()
    );
    assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(
        TestIndependenceUtil.uniquify("u-env")), "EnvironmentAdmin",
        new MdsScope(clusterScope.ancestorWithBindingScope("environment"))
        ).execute().isSuccessful()
    );
    assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(
        TestIndependenceUtil.uniquify("u-cluster")), "CloudClusterAdmin",
        new MdsScope(clusterScope)
        ).execute().isSuccessful()
    );
  }

  /**
   * Returns the admin principals found at each level, keyed "organization", "environment" and
   * "cloud-cluster", and asserts their counts with USER left out. For example, a list
   * [User:u-org-x, User:<USER>] counts as 1, while both entries still go into the returned set.
   */
  private Map<String, Set<String>> checkRolesForHierarchy(
      ConfluentResourceName clusterName,
      int expectedOrgAdmins,
      int expectedEnvAdmins,
      int expectedClusterAdmins,
      int expectedDevelopers
  ) throws CrnSyntaxException, IOException {

    // All three lookups start from this one cluster scope, so two names with the same environment
    // and cluster ids under different organizations give distinct scopes.
    Scope clusterScope = authority.resolveScopePattern(clusterName).scope();

    Map<String, Set<String>> principals = new HashMap<>();

    // Count organization admins, not counting the test user
    Scope orgScope = clusterScope.ancestorWithBindingScope("organization");
    List<String> orgAdmins = suClient.getPrincipalsWithRole("OrganizationAdmin", new MdsScope(
        orgScope)).execute().body();
    // The joined list is the failure message, so a wrong count prints every principal the server
    // returned.
    assertEquals(
        orgAdmins.stream().filter(principal -> !principal.equals(principalStr(USER))).count(),
        expectedOrgAdmins,
        String.join(", ", orgAdmins)
    );
    // The stored set still holds USER when it is bound here; tests that compare these maps rely on
    // USER's bindings being the same before and after.
    principals.put("organization", new HashSet<>(orgAdmins));

    // Count environment admins, not counting the test user
    Scope envScope = clusterScope.ancestorWithBindingScope("environment");
    List<String> envAdmins = suClient.getPrincipalsWithRole("EnvironmentAdmin", new MdsScope(
        envScope)).execute().body();
    assertEquals(
        envAdmins.stream().filter(principal -> !principal.equals(principalStr(USER))).count(),
        expectedEnvAdmins,
        String.join(", ", envAdmins)
    );
    principals.put("environment", new HashSet<>(envAdmins));

    // Count cluster admins, not counting the test user
    List<String> clusterAdmins = suClient.getPrincipalsWithRole("CloudClusterAdmin",
        new MdsScope(clusterScope)).execute().body();
    assertEquals(
        clusterAdmins.stream().filter(principal -> !principal.equals(principalStr(USER))).count(),
        expectedClusterAdmins,
        String.join(", ", clusterAdmins)
    );
    // Sets make later equality checks ignore the order the server returns principals in.
    principals.put("cloud-cluster", new HashSet<>(clusterAdmins));
    return principals;
  }

  /**
   * KafkaPrincipal renders as "User:" followed by the name, the form the server returns in
   * principal lists and the one filtered out above.
   */
  private String principalStr(String name) {
    return new KafkaPrincipal("User", name).toString();
  }

  /**
   * Grants a role to USER through the superuser client, so the grant never depends on what USER
   * itself may do.
   */
  private void addRoleBindingForUser(String roleName, Scope scope) throws IOException {
    String principalStr = principalStr(USER);

    MdsScope mdsScope = new MdsScope(scope);
    Call<Void> request = suClient.addClusterRoleForPrincipal(
        principalStr,
        roleName,
        mdsScope
    );
    // A failed grant stops the test, so later 403 checks cannot pass just because the user had no
    // role.
    assertTrue(request.execute().isSuccessful());
  }

  /**
   * Removal at the organization scope is expected to clear the environment and cluster admins as
   * well, since all three counts must drop to zero.
   */
  @Test
  public void testRemoveAllRoleBindingsForOrgAsCCRBA() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc")
            + "/environment=env-d/cloud-cluster=lkc-ef123");
    // Seeds the hierarchy, then checks the 1,1,1 baseline before anything is removed.
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    String transactionId = TestIndependenceUtil.uniquify("transaction");
    // The superuser call must return 204, the success code for a response with no body.
    assertEquals(
        suClient.removeAllRoleBindingsForScope(
            transactionId,
            authority.resolveScopePattern(clusterName)
                .scope()
                .ancestorWithBindingScope("organization")
        ).execute().code(),
        204);
    checkRolesForHierarchy(clusterName, 0, 0, 0, 0);
  }

  /**
   * Nine rows of role name, the level where USER holds that role, and the level USER then tries to
   * clear. Every pairing, including holding the role at exactly the level being cleared, is
   * expected to give 403.
   */
  @DataProvider
  public Object[][] removeScopePermissions() {
    return new Object[][]{
        // org admin
        {"OrganizationAdmin", "organization", "organization"},
        {"OrganizationAdmin", "organization", "environment"},
        {"OrganizationAdmin", "organization", "cloud-cluster"},
        // environment admin
        {"EnvironmentAdmin", "environment", "organization"},
        {"EnvironmentAdmin", "environment", "environment"},
        {"EnvironmentAdmin", "environment", "cloud-cluster"},
        // cluster admin
        {"CloudClusterAdmin", "cloud-cluster", "organization"},
        {"CloudClusterAdmin", "cloud-cluster", "environment"},
        {"CloudClusterAdmin", "cloud-cluster", "cloud-cluster"}
    };
  }

  /**
   * Each row seeds a fresh organization, so bindings from earlier rows do not affect its counts.
   */
  @Test(dataProvider = "removeScopePermissions")
  public void testRemoveAllRoleBindingsAtScopeWithRoles(
      String role, String roleScope, String removeScope) throws Exception {
    // set up the cluster crn and make the user an admin at roleScope
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc")
            + "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);

    // For roleScope "cloud-cluster" the ancestor lookup is made on the cluster scope itself.
    addRoleBindingForUser(role, authority.resolveScopePattern(clusterName)
        .scope()
        .ancestorWithBindingScope(roleScope));

    // A fresh transaction id per row keeps rows from sharing one.
    String transactionId = TestIndependenceUtil.uniquify("transaction");

    // try to remove all role bindings at removeScope as the user: shouldn't work
    assertEquals(
        userClient.removeAllRoleBindingsForScope(
            transactionId,
            authority.resolveScopePattern(clusterName)
                .scope()
                .ancestorWithBindingScope(removeScope)
        ).execute().code(),
        403);

    // make sure that no role bindings were removed
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }

  /**
   * Organization ids here are random UUIDs; the bad-request cases show a destination id that is
   * not a UUID is rejected with 400.
   */
  @Test
  public void testDuplicateRoleBindingsForOrgAsCCRBA() throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + sourceOrgId
            + "/environment=env-d/cloud-cluster=lkc-ef123");

    // Also set up roles in destination organization
    String destOrgId = UUID.randomUUID().toString();
    // The destination uses different environment and cluster ids, so its own bindings stay apart
    // from anything copied in.
    ConfluentResourceName destClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + destOrgId
            + "/environment=env-w/cloud-cluster=lkc-vu987");

    // Same environment and cluster ids as the source but under the destination organization; the
    // copied environment and cluster bindings are expected to appear here.
    ConfluentResourceName sourceClusterInDestName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + destOrgId
            + "/environment=env-d/cloud-cluster=lkc-ef123");

    // Both organizations are seeded and snapshotted before the duplicate call, giving the
    // originals the later checks compare against.
    setAllRolesForHierarchy(sourceClusterName);
    Map<String, Set<String>> originalSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);

    setAllRolesForHierarchy(destClusterName);
    Map<String, Set<String>> originalDestination = checkRolesForHierarchy(
        destClusterName, 1, 1, 1, 1);

    String transactionId = TestIndependenceUtil.uniquify("transaction");
    // duplicate org
    Response<Void> response = suClient.duplicateRolesForOrg(
        sourceOrgId, new DuplicateRequest(destOrgId, transactionId)).execute();
    // 204 means the copy was accepted; the checks below show what it changed.
    assertEquals(response.code(), 204);

    // make sure that source roles didn't change
    Map<String, Set<String>> newSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);
    // make sure that destination roles didn't change (except users from source org)
    Map<String, Set<String>> newDestination = checkRolesForHierarchy(
        destClusterName, 2, 1, 1, 1);
    // make sure that moved roles were copied over
    Map<String, Set<String>> newMoved = checkRolesForHierarchy(
        sourceClusterInDestName, 2, 1, 1, 1);

    // Deep equality across all three levels shows that duplication leaves the source untouched.
    assertEqualsDeep(originalSource, newSource);

    // With one admin seeded in each organization, this union has two members, matching the count
    // of 2 expected at the destination's organization level.
    Set<String> bothOrgAdmins = new HashSet<>();
    bothOrgAdmins.addAll(originalSource.get("organization"));
    bothOrgAdmins.addAll(originalDestination.get("organization"));

    // newMoved and newDestination share the destination organization scope, so both must show this
    // same union.
    assertEquals(newMoved.get("organization"), bothOrgAdmins);
    assertEquals(newMoved.get("environment"),
        originalSource.get("environment"));
    assertEquals(newMoved.get("cloud-cluster"),
        originalSource.get("cloud-cluster"));

    assertEquals(newDestination.get("organization"), bothOrgAdmins);
    assertEquals(newDestination.get("environment"),
        originalDestination.get("environment"));
    assertEquals(newDestination.get("cloud-cluster"),
        originalDestination.get("cloud-cluster"));
  }

  /**
   * USER is made OrganizationAdmin of both source and destination, and the call is still expected
   * to be refused with 403.
   */
  @Test
  public void testDuplicateRoleBindingsForOrgAsOrgAdminFails() throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + sourceOrgId
            + "/environment=env-d/cloud-cluster=lkc-ef123");

    // Also set up roles in destination organization
    String destOrgId = UUID.randomUUID().toString();
    ConfluentResourceName destClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + destOrgId
            + "/environment=env-w/cloud-cluster=lkc-vu987");

    setAllRolesForHierarchy(sourceClusterName);
    // USER's grants do not change the 1,1,1 counts below, because checkRolesForHierarchy leaves
    // USER out.
    addRoleBindingForUser("OrganizationAdmin", authority.resolveScopePattern(
        sourceClusterName).scope()
        .ancestorWithBindingScope("organization"));
    addRoleBindingForUser("OrganizationAdmin", authority.resolveScopePattern(
        destClusterName).scope()
        .ancestorWithBindingScope("organization"));

    Map<String, Set<String>> originalSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);

    // The destination hierarchy is seeded after USER's grant there; the counts do not depend on
    // that order.
    setAllRolesForHierarchy(destClusterName);
    Map<String, Set<String>> originalDestination = checkRolesForHierarchy(
        destClusterName, 1, 1, 1, 1);

    String transactionId = TestIndependenceUtil.uniquify("transaction");
    // duplicate org using the user client.
    assertEquals(
        userClient.duplicateRolesForOrg(
            sourceOrgId, new DuplicateRequest(destOrgId, transactionId)
        ).execute().code(),
        403);

    // make sure source and destination weren't hurt
    Map<String, Set<String>> newSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);
    // Both snapshots taken after the refused call must deeply equal the originals, USER's own
    // bindings included.
    Map<String, Set<String>> newDestination = checkRolesForHierarchy(
        destClusterName, 1, 1, 1, 1);
    assertEqualsDeep(originalSource, newSource);
    assertEqualsDeep(originalDestination, newDestination);
  }

  /**
   * Five malformed requests: a missing or empty transaction id, and a destination id that is
   * missing, empty or not a UUID.
   */
  @DataProvider
  public Object[][] badDuplicateRequest() {
    return new Object[][]{
        {UUID.randomUUID().toString(), null},
        {UUID.randomUUID().toString(), ""},
        {null, "reasons"},
        {"", "reasons"},
        {"not a uuid", "reasons"},
    };
  }

  /**
   * Each row seeds two random organizations, so rows cannot see each other's bindings.
   */
  @Test(dataProvider = "badDuplicateRequest")
  public void testDuplicateRoleBindingsWithBadDuplicateRequestFails(
      String destOrganizationId,
      String transactionId
  ) throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + sourceOrgId
            + "/environment=env-d/cloud-cluster=lkc-ef123");

    // Also set up roles in destination organization
    String destOrgId = UUID.randomUUID().toString();
    ConfluentResourceName destClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + destOrgId
            + "/environment=env-w/cloud-cluster=lkc-vu987");

    authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + destOrgId
            + "/environment=env-d/cloud-cluster=lkc-ef123");

    setAllRolesForHierarchy(sourceClusterName);
    Map<String, Set<String>> originalSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);

    setAllRolesForHierarchy(destClusterName);
    Map<String, Set<String>> originalDestination = checkRolesForHierarchy(
        destClusterName, 1, 1, 1, 1);

    // The call goes through the superuser client, so the expected 400 comes from request
    // validation and not from a permission check.
    Response<Void> response = suClient.duplicateRolesForOrg(
        sourceOrgId, new DuplicateRequest(destOrganizationId, transactionId)).execute();
    assertEquals(response.code(), 400);

    // make sure that source and destination didn't change
    Map<String, Set<String>> newSource = checkRolesForHierarchy(
        sourceClusterName, 1, 1, 1, 1);
    Map<String, Set<String>> newDestination = checkRolesForHierarchy(
        destClusterName, 1, 1, 1, 1);
    assertEqualsDeep(originalSource, newSource);
    assertEqualsDeep(originalDestination, newDestination);
  }

  /**
   * A null transaction id must be rejected with 400, and all three admin counts must stay at 1.
   */
  @Test
  public void testRemoveAllRoleBindingsWithNullTransactionIdFails() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc")
            + "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    // The scope is valid here, so only the transaction id can cause the rejection.
    Response<Void> response = suClient.removeAllRoleBindingsForScope(
        null,
        authority.resolveScopePattern(clusterName)
            .scope()
            .ancestorWithBindingScope("organization")
    ).execute();
    assertFalse(response.isSuccessful());
    assertEquals(response.code(), 400);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }

  /**
   * Same as the null case but with an empty transaction id; it too must give 400 and remove
   * nothing.
   */
  @Test
  public void testRemoveAllRoleBindingsWithEmptyTransactionIdFails() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/"
            + "organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc")
            + "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    Response<Void> response = suClient.removeAllRoleBindingsForScope(
        "",
        authority.resolveScopePattern(clusterName)
            .scope()
            .ancestorWithBindingScope("organization")
    ).execute();
    assertFalse(response.isSuccessful());
    // The count check that follows confirms the rejected call removed no bindings at any level.
    assertEquals(response.code(), 400);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }
}
