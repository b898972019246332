/*
 * Tests the cloud role definitions that the RBAC API serves, calling a running server through the
 * superuser client `suClient` and through the `RolesTestUtils` helpers, which hit the "v2alpha1"
 * roles endpoint on `actualMdsPort` with basic auth. One group of tests asks for roles per
 * namespace and checks the role count, that every flattened access policy's binding scope is in
 * `bindingScopes`, and that each role is in the namespace it was asked for. Other tests compare
 * exact role-name sets, check that `getRoles` returns roles in `ConfluentCloudRoles.ORDERED_ROLES`
 * order, and feed fixed name pairs to `ConfluentCloudRoles.comparator`.
 */
package parity.coop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ConfluentCloudRoles;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

@Test
public class V2CloudRoleDefinitionTest extends ParityTestBase {
    /**
     * Basic auth header for user "mds" with password "mds", shared by the three endpoint helpers
     * below.
     */
    private final String suBasicAuthHeaderValue = MdsTestUtil.basicAuthHeader("mds", "mds");
    /**
     * Allowed binding scopes; each namespace test requires every flattened policy of every
     * returned role to use one of these five.
     */
    private final Set<String> bindingScopes =
            Utils.mkSet("cluster", "cloud-cluster", "environment", "organization", "root");

    @Test
    public void testRole() throws Exception {
        // EnvironmentAdmin is expected to carry two access policies, and flattening them must
        // yield exactly the environment and organization scopes.
        Response<Role> response = suClient.getRole("EnvironmentAdmin").execute();
        Role role = response.body();
        Assert.assertNotNull(role.accessPolicies());
        Assert.assertEquals(role.accessPolicies().size(), 2);
        // Collecting into a set collapses repeated scopes, so this checks which scopes appear, not
        // how many flattened policies exist.
        Assert.assertEquals(role.flatAccessPolicies().stream().map(AccessPolicy::bindingScope)
                     .collect(Collectors.toSet()), Utils.mkSet("environment", "organization"));
    }

    private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
        return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
    }

    private Role roleFromRolesEndpoint(String roleName, int expectedStatus) {
        return RolesTestUtils.roleFromRolesEndpoint(roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
    }

    private JsonNode rolesJsonFromRolesEndpoint(String namespace, int expectedStatus) throws JsonProcessingException {
        return RolesTestUtils.rolesJsonFromRolesEndpoint("v2alpha1", actualMdsPort, suBasicAuthHeaderValue, namespace, expectedStatus);
    }

    @Test
    public void testUnknownRole() {
        // With an expected status of 404 the helper's result for an unknown role must be null
        // rather than a partial map.
        Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
        Assert.assertNull(roleJson);
    }


    /**
     * Loads one role entry from cloud_rbac_roles.json; the cast needs the entry to be a JSON
     * object, and a missing role fails the assertion here.
     */
    private ObjectNode roleJsonFromFile(String roleName) throws IOException {
        ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
        Assert.assertNotNull(role);
        return role;
    }

    @Test
    public void testRolesEndPoint() throws Exception {
        Role role = roleFromRolesEndpoint("EnvironmentAdmin", 200);
        Assert.assertEquals(role.name(), "EnvironmentAdmin");
        Assert.assertEquals(role.accessPolicies().size(), 2);
    }

    @Test
    public void testPublicRoles() throws Exception {
        List<Role> roles = suClient.getRoles().execute().body();
        // Four public roles, the same four names that testPublicRoleNames expects.
        Assert.assertEquals(roles.size(), 4);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            Assert.assertTrue(role.isInNamespace("public"));
        }
    }

    /**
     * parallel = true lets TestNG run rows at once; each row builds its own Role objects, so rows
     * share no state. Expected results: known roles order among themselves, a known role sorts
     * before an unknown one, and two unknown names sort by name ("NoSuchRoleA" before
     * "NoSuchRoleB").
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
        // Both roles differ only in name and display name, so just the names can decide the
        // comparison.
        Role role1 = new Role(name1, name1, "public", false, new AccessPolicy("organization", false, Collections.emptyList()), null);
        Role role2 = new Role(name2, name2, "public", false, new AccessPolicy("organization", false, Collections.emptyList()), null);
        Assert.assertEquals(ConfluentCloudRoles.comparator.compare(role1, role2), expected);
    }

    @Test
    public void testRoleOrder() throws Exception {
        List<Role> roles = suClient.getRoles().execute().body();
        // indexOf gives -1 for a display name absent from ORDERED_ROLES, so such roles count as
        // coming before all listed ones.
        List<Integer> indexes =
                roles.stream()
                     .map(Role::displayName)
                     .map(ConfluentCloudRoles.ORDERED_ROLES::indexOf)
                     .collect(Collectors.toList());
        // Requiring the first index to be strictly below the last rules out a list whose indexes
        // are all equal, for example all -1, passing trivially.
        Assert.assertTrue(indexes.get(0) < indexes.get(indexes.size() - 1));
        // Checks that indexes never decrease: [0, 1, 1, 3] passes, while [0, 2, 1] fails when i is
        // 1.
        for (int i = 0; i < indexes.size() - 1; i++) {
            Assert.assertTrue(indexes.get(i) <= indexes.get(i + 1),
                    String.format("Role %s should be before %s", roles.get(i), roles.get(i + 1)));
        }
    }

    @Test
    public void testConfluentRoles() throws Exception {
        List<Role> roles = suClient.getRoles("confluent").execute().body();
        // Six confluent roles, matching the six names in testConfluentRoleNames.
        Assert.assertEquals(roles.size(), 6);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            Assert.assertTrue(role.isInNamespace("confluent"));
        }
    }

    @Test
    public void testDataPlaneRoles() throws Exception {
        List<Role> roles = suClient.getRoles("dataplane").execute().body();
        // Expects seven Role objects, whereas testDataPlaneRoleNames checks a set of five distinct
        // names, so the two counts are not interchangeable.
        Assert.assertEquals(roles.size(), 7);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            Assert.assertTrue(role.isInNamespace("dataplane"));
        }
    }

    @Test
    public void testKsqlRoles() throws Exception {
        List<Role> roles = suClient.getRoles("ksql").execute().body();
        // The ksql namespace is expected to hold two roles, DeveloperWrite and ResourceOwner per
        // testKsqlRoleNames.
        Assert.assertEquals(roles.size(), 2);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            Assert.assertTrue(role.isInNamespace("ksql"));
        }
    }

    @Test
    public void testDataGovernanceRoles() throws Exception {
        List<Role> roles = suClient.getRoles("datagovernance").execute().body();
        Assert.assertEquals(roles.size(), 2);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            Assert.assertTrue(role.isInNamespace("datagovernance"));
        }
    }

    @Test
    public void testMultipleNamespaceRoles() throws Exception {
        // Namespaces are passed as one comma-separated string; the expected ten roles are the four
        // public plus the six confluent ones.
        String namespaces = "public,confluent";
        List<Role> roles = suClient.getRoles(namespaces).execute().body();
        Assert.assertEquals(roles.size(), 10);
        for (Role role: roles) {
            Assert.assertTrue(role.accessPolicies().size() >= 1);
            for (AccessPolicy policy: role.flatAccessPolicies()) {
                Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
            }
            // A role passes if it belongs to either requested namespace.
            Assert.assertTrue(role.isInNamespace("confluent") || role.isInNamespace("public"));
        }
    }

    @Test
    public void testPublicRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames().execute().body();
        // The names are compared as a HashSet, so order and duplicates in the response do not
        // affect the result.
        Assert.assertEquals(Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer"), new HashSet<>(roleNames));
    }

    @Test
    public void testDataPlaneRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames("dataplane").execute().body();
        Assert.assertEquals(Utils.mkSet("Operator", "ResourceOwner", "DeveloperRead", "DeveloperManage", "DeveloperWrite"), new HashSet<>(roleNames));
    }

    @Test
    public void testKsqlRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames("ksql").execute().body();
        Assert.assertEquals(Utils.mkSet("DeveloperWrite", "ResourceOwner"), new HashSet<>(roleNames));
    }

    @Test
    public void testDataGovernanceRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames("datagovernance").execute().body();
        Assert.assertEquals(Utils.mkSet("DataDiscovery","DataSteward"), new HashSet<>(roleNames));
    }

    @Test
    public void testCDXRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames("cdx").execute().body();
        // The cdx namespace is expected to expose a single role name.
        Assert.assertEquals(Utils.mkSet("StreamShareRead"), new HashSet<>(roleNames));
    }

    @Test
    public void testConfluentRoleNames() throws Exception {
        List<String> roleNames = suClient.getRoleNames("confluent").execute().body();
        Assert.assertEquals(Utils.mkSet("CCloudRoleBindingAdmin", "CCloudTopicRoleBindingAdmin",
            "CCloudGroupRoleBindingAdmin",
            "CCloudInternalRoleBindingAdmin", "CCloudRoleBindingViewer", "CCloudHealthChecker"
        ), new HashSet<>(roleNames));
    }

    @Test
    public void testMultipleNamespaceRoleNames() throws Exception {
        String namespaces = "public,confluent";
        List<String> roleNames = suClient.getRoleNames(namespaces).execute().body();
        // The union of the public and confluent name sets, ten names in all.
        Assert.assertEquals(Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer",  "CCloudRoleBindingAdmin",
                "CCloudTopicRoleBindingAdmin", "CCloudGroupRoleBindingAdmin",
                "CCloudInternalRoleBindingAdmin", "CCloudRoleBindingViewer", "CCloudHealthChecker"), new HashSet<>(roleNames));
    }

}
