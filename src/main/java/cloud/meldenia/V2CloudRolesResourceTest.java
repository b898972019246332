/*
 * Runs the v2 cloud roles API against a live server on the inherited actualMdsPort. It uses one
 * Retrofit client and, in a few tests, the RolesTestUtils helpers, which call the "iam/v2" path
 * with a basic auth header. The tests check role counts per namespace and that every flattened
 * access policy uses a scope from bindingScopes. They also check namespace membership, lookup
 * across comma-separated namespace lists, the order of the default role list against
 * ConfluentCloudRoles.ORDERED_ROLES, and the role comparator. The client is static and built in
 * setup, so each test depends on setup having run first.
 */
package cloud.meldenia;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.rbacapi.retrofit.v2.V2CloudRolesApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRolesRetrofitFactory;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.ConfluentCloudRoles;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

public class V2CloudRolesResourceTest
    extends ParityTestBase {

  /**
   * Assigned once in setup and read by every client-based test.
   */
  private static V2CloudRolesApi v2CloudRolesApi;
  /**
   * Uses the same user and password that setup gives the Retrofit client, so both access paths
   * authenticate as the same user.
   */
  private final String suBasicAuthHeaderValue = MdsTestUtil.basicAuthHeader("mds", "mds");
  /**
   * Each policy of each returned role must use one of these five scopes.
   */
  private final Set<String> bindingScopes = Utils.mkSet(
      "cluster", "cloud-cluster", "environment", "organization", "root");

  @BeforeClass
  public void setup() throws IOException {
    // The host is a fixed constant, and the port is the one the base class found the server on.
    v2CloudRolesApi = V2CloudRolesRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        "mds",
        "mds");
  }

  @Test
  public void testRole() throws Exception {
    Response<Role> response = v2CloudRolesApi.getRole("EnvironmentAdmin").execute();
    Role role = response.body();
    // EnvironmentAdmin has two access policies, at environment and organization scope.
    assertNotNull(role.accessPolicies());
    // Two counts the top-level policies. The next line compares a set of flattened scopes, so
    // scopes that repeat collapse into one entry and only the exact pair environment and
    // organization passes.
    assertEquals(role.accessPolicies().size(), 2);
    assertEquals(role.flatAccessPolicies().stream().map(AccessPolicy::bindingScope).collect(Collectors.toSet()),
        Utils.mkSet("environment", "organization"));
  }

  /**
   * expectedStatus is passed through to RolesTestUtils, and testUnknownRole expects a null map
   * back when it asks for 404.
   */
  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "iam/v2", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  private Role roleFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleFromRolesEndpoint(roleName, "iam/v2", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  @Test
  public void testUnknownRole() {
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    assertNull(roleJson);
  }

  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    assertNotNull(role);
    return role;
  }

  @Test
  public void testRolesEndPoint() throws Exception {
    // Reaches the same role through the raw REST endpoint instead of the Retrofit client,
    // expecting status 200 and the same two policies as testRole.
    Role role = roleFromRolesEndpoint("EnvironmentAdmin", 200);
    assertEquals(role.name(), "EnvironmentAdmin");
    assertEquals(role.accessPolicies().size(), 2);
  }

  @Test
  public void testPublicRoles() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles().execute().body();
    // With no namespace argument, the loop below requires every role to be in "public", and four
    // roles must come back.
    assertEquals(roles.size(), 4);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("public"));
    }
  }

  /**
   * parallel = true lets TestNG run these rows concurrently. The rows expect known names to follow
   * their ORDERED_ROLES order and to sort before unknown names, and two unknown names to compare
   * by name, so NoSuchRoleA against NoSuchRoleB gives -1.
   */
  @DataProvider(parallel = true)
  public static Object[][] comparatorTests() {
    return new Object[][] {
        {"OrganizationAdmin", "EnvironmentAdmin", -1},
        {"OrganizationAdmin", "OrganizationAdmin", 0},
        {"EnvironmentAdmin", "OrganizationAdmin", 1},
        {"OrganizationAdmin", "NoSuchRole", -1},
        {"NoSuchRole", "NoSuchRole", 0},
        {"NoSuchRole", "OrganizationAdmin", 1},
        {"NoSuchRoleA", "NoSuchRoleB", -1},
        {"NoSuchRoleA", "NoSuchRoleA", 0},
        {"NoSuchRoleB", "NoSuchRoleA", 1},
    };
  }

  @Test(dataProvider = "comparatorTests")
  public void testRoleComparator(String name1, String name2, int expected) {
    // Both roles share namespace, flags and policy, and differ only in name and display name,
    // which are both set to the given string.
    Role role1 = new Role(name1, name1, "public", false,
        new AccessPolicy("organization", false, Collections.emptyList()), null);
    Role role2 = new Role(name2, name2, "public", false,
        new AccessPolicy("organization", false, Collections.emptyList()), null);
    // The result must equal -1, 0 or 1 exactly, not just have the right sign.
    assertEquals(ConfluentCloudRoles.comparator.compare(role1, role2), expected);
  }

  @Test
  public void testRoleOrder() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles().execute().body();
    // indexOf gives -1 for a display name missing from ORDERED_ROLES. For example, if
    // ORDERED_ROLES were [A, B, C] and the roles came back as A then C, indexes would be [0, 2].
    final List<Integer> indexes = roles.stream()
        .map(Role::displayName)
        .map(ConfluentCloudRoles.ORDERED_ROLES::indexOf)
        .collect(Collectors.toList());
    // Strict first-below-last fails when all indexes are equal, such as all -1 when no display
    // name matches. It also requires at least two roles.
    assertTrue(indexes.get(0) < indexes.get(indexes.size() - 1));
    // Each adjacent pair must be non-decreasing, so roles with the same index may sit in either
    // order.
    for (int i = 0; i < indexes.size() - 1; ++i) {
      assertTrue(indexes.get(i) <= indexes.get(i + 1),
          String.format("Role %s should be before %s", roles.get(i), roles.get(i + 1)));
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles("confluent").execute().body();
    // Expected counts per namespace are confluent 6, dataplane 7, cdx 1 and datagovernance 2.
    assertEquals(roles.size(), 6);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testDataPlaneRoles() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles("dataplane").execute().body();
    assertEquals(roles.size(), 7);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("dataplane"));
    }
  }

  @Test
  public void testCdxRoles() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles("cdx").execute().body();
    assertEquals(roles.size(), 1);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      // The single cdx role must also be flagged internal.
      assertTrue(role.internal());
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("cdx"));
    }
  }

  @Test
  public void testDataGovernanceRoles() throws Exception {
    List<Role> roles = v2CloudRolesApi.getRoles("datagovernance").execute().body();
    assertEquals(roles.size(), 2);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("datagovernance"));
    }
  }

  @Test
  public void testMultipleNamespaceRoles() throws Exception {
    // Several namespaces go as one comma-separated argument. The count 10 equals the public 4 plus
    // the confluent 6 asserted separately.
    String namespaces = "public" + "," +
        "confluent";
    List<Role> roles = v2CloudRolesApi.getRoles(namespaces).execute().body();
    assertEquals(roles.size(), 10);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent") ||
          role.isInNamespace("public"));
    }
  }

  @Test
  public void testSingleNamespaceRole() throws Exception {
    String namespaces = "public";
    // getRole with a namespace argument must return the role whose name matches the path value.
    Response<Role> response = v2CloudRolesApi.getRole("OrganizationAdmin", namespaces).execute();
    assertTrue(response.isSuccessful());
    assertEquals(response.body().name(), "OrganizationAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleNotPresent() throws Exception {
    String namespaces = "public";
    Response<Role> response = v2CloudRolesApi.getRole("NoSuchRole", namespaces).execute();
    // An unknown name must give a non-2xx response rather than an empty body.
    assertFalse(response.isSuccessful());
  }

  @Test
  public void testMultipleNamespaceRoleInFirst() throws Exception {
    String namespaces = "public" + "," + "confluent";
    Response<Role> response = v2CloudRolesApi.getRole("OrganizationAdmin", namespaces).execute();
    assertTrue(response.isSuccessful());
    assertEquals(response.body().name(), "OrganizationAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleInSecond() throws Exception {
    String namespaces = "public" + "," + "confluent";
    // Same two-namespace list as the previous test, but with a different role that the lookup must
    // still resolve by name.
    Response<Role> response = v2CloudRolesApi.getRole(
        "CCloudRoleBindingAdmin", namespaces).execute();
    assertTrue(response.isSuccessful());
    assertEquals(response.body().name(), "CCloudRoleBindingAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleInNeither() throws Exception {
    String namespaces = "public" + "," + "confluent";
    Response<Role> response = v2CloudRolesApi.getRole("NoSuchRole", namespaces).execute();
    assertFalse(response.isSuccessful());
  }
}
