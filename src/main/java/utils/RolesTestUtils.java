/*
 * Builds the expected RBAC Role values that tests compare against, and fetches actual roles from
 * two sources: a roles JSON resource on the classpath, or the running server's security REST
 * endpoint. Small factories (role, clusterPolicy, resourcePolicy, scopedResourcePolicy,
 * resourceOperation) are combined to define the role constants. The file reader rewrites each
 * role's single "policy" into a "policies" array before returning the tree. Each endpoint helper
 * opens its own JAX-RS client, asserts the HTTP status with TestNG, parses the body only on 200,
 * and closes the client in a finally block.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.testng.Assert;

public class RolesTestUtils {
  /**
   * SystemAdmin has a "cluster"-scoped policy with the flag false, granting operation "All" on
   * resource type "All".
   */
  public static final Role SYSTEM_ADMIN_ROLE =
      role("SystemAdmin",
          clusterPolicy(Arrays.asList(resourceOperation("All", ImmutableSet.of("All")))));

  public static final Role SECURITY_ADMIN_ROLE =
      role("SecurityAdmin",
          clusterPolicy(
              Arrays.asList(resourceOperation("All", ImmutableSet.of("DescribeAccess")))));

  /**
   * ClusterAdmin lists Topic and Group with empty operation sets, so it names the resource types
   * but no operations.
   */
  public static final Role CLUSTER_ADMIN_ROLE =
      role(
          "ClusterAdmin",
          clusterPolicy(
              Arrays.asList(resourceOperation("Topic", Collections.emptySet()),
                  resourceOperation("Group", Collections.emptySet()))));

  /**
   * One list is shared by ResourceOwner, OrgResourceOwner and EnvResourceOwner. Each of its five
   * resource types carries DescribeAccess and AlterAccess, and the three roles differ only in
   * scope.
   */
  static final List<AccessPolicy.ResourceOperations> resourceOwnerOps =
      Arrays
          .asList(
              resourceOperation("Cluster", ImmutableSet.of("DescribeAccess", "AlterAccess")),
              resourceOperation("Topic", ImmutableSet.of("DescribeAccess", "AlterAccess")),
              resourceOperation("Group", ImmutableSet.of("DescribeAccess", "AlterAccess")),
              resourceOperation("TransactionalId",
                  ImmutableSet.of("DescribeAccess", "AlterAccess")),
              resourceOperation("Connector", ImmutableSet.of("DescribeAccess", "AlterAccess"))
          );
  public static final Role RESOURCE_OWNER_ROLE =
      role("ResourceOwner", resourcePolicy(resourceOwnerOps));

  /**
   * DeveloperRead uses the same "cluster" scope as ResourceOwner with the flag set to true, and
   * lists Topic and Group with empty operation sets.
   */
  public static final Role DEVELOPER_READ_ROLE =
      role("DeveloperRead",
          resourcePolicy(
              Arrays
                  .asList(resourceOperation("Topic", Collections.emptySet()),
                      resourceOperation("Group", Collections.emptySet()))));


  public static final Role ORG_RESOURCE_OWNER_ROLE =
      role("OrgResourceOwner", scopedResourcePolicy("organization", resourceOwnerOps));

  public static final Role ENV_RESOURCE_OWNER_ROLE =
      role("EnvResourceOwner", scopedResourcePolicy("environment", resourceOwnerOps));

  /**
   * Builds a role whose "cluster" policy has the flag false and no resource operations.
   */
  public static Role role(String roleName) {
    return new Role(roleName, null, "public", false,
        new AccessPolicy("cluster", false, Collections.emptyList()), null);
  }

  public static Role role(String roleName, AccessPolicy accessPolicy) {
    return new Role(roleName, null, "public", Boolean.FALSE, accessPolicy, null);
  }

  public static AccessPolicy clusterPolicy(Collection<AccessPolicy.ResourceOperations> resourceOperations) {
    return new AccessPolicy("cluster", false, resourceOperations);
  }

  public static AccessPolicy resourcePolicy(Collection<AccessPolicy.ResourceOperations>
                                                resourceOperations) {
    return new AccessPolicy("cluster", true, resourceOperations);
  }

  /**
   * Like resourcePolicy, but the caller chooses the scope, for example "organization" or
   * "environment" for the constants above.
   */
  public static AccessPolicy scopedResourcePolicy(String scope, Collection<AccessPolicy
      .ResourceOperations> resourceOperations) {
    return new AccessPolicy(scope, true, resourceOperations);
  }

  public static AccessPolicy.ResourceOperations resourceOperation(String resourceType, Collection<String>
                                                                      operations) {
    return new AccessPolicy.ResourceOperations(resourceType, operations);
  }

  /**
   * Matches exactly and case-sensitively against five fixed names: "SystemAdmin" returns true,
   * "systemadmin" returns false. The set is rebuilt on every call.
   */
  public static boolean isClusterRole(String rolename) {
    final Set<String> clusterRoles = new HashSet<>(Arrays
        .asList("SystemAdmin", "UserAdmin", "SecurityAdmin", "Operator",
            "ClusterAdmin"));
    return clusterRoles.contains(rolename);
  }


  /**
   * Loads the file through the class loader of RbacRoles, so the name is resolved as a classpath
   * resource. If the resource is missing, the stream is null and the reader constructor throws
   * NullPointerException. The method returns the top-level "roles" field after rewriting it in
   * place.
   */
  public static JsonNode rolesJsonNode(String rolesFileName) throws IOException {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(RbacRoles.class.getClassLoader().getResourceAsStream(rolesFileName)))) {
      final JsonNode fromFile = JsonMapper.objectMapper().readTree(reader).get("roles");

      // Move a single "policy" entry into the "policies" array
      for (JsonNode role : fromFile) {
        JsonNode policy = role.get("policy");
        if (policy != null) {
          ((ObjectNode) role).remove("policy");
          // The cast assumes an existing "policies" field is a JSON array; any other node type
          // throws ClassCastException.
          ArrayNode policies = (ArrayNode) role.get("policies");
          if (policies != null) {
            policies.add(policy);

          } else {
            policies = new ArrayNode(JsonNodeFactory.instance);
            policies.add(policy);
            ((ObjectNode)role).set("policies", policies);

          }
        }
      }

      return fromFile;
    }
  }

  /**
   * Re-reads and re-parses the whole file on every call, then returns the first role whose "name"
   * matches exactly, or null if none matches. An entry with no "name" field makes get return null
   * and asText throw.
   */
  public static JsonNode roleJsonNode(String rolesFileName, String roleName) throws IOException {
    final JsonNode roles = rolesJsonNode(rolesFileName);
    for (JsonNode r : roles) {
      if (r.get("name").asText().equals(roleName)) {
        return r;
      }
    }
    return null;
  }

  public static JsonNode rolesJsonFromRolesEndpoint(String version, int actualMdsPort,
                                                    String authHeaderValue, String namespace, int expectedStatus)
      throws JsonProcessingException {
    final Client client = ClientBuilder.newClient();
    try {
      final Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
          .path("/" + version + "/roles")
          .queryParam("namespace", namespace)
          .request(MediaType.APPLICATION_JSON)
          .header(HttpHeaders.AUTHORIZATION, authHeaderValue)
          .get();

      // TestNG fails the test right here if the status differs from expectedStatus. The finally
      // block still closes the client.
      Assert.assertEquals(response.getStatus(), expectedStatus);
      // Returns null for any status other than 200, even when that status was the expected one,
      // such as 403.
      if (response.getStatus() != 200) {
        return null;
      }

      return JsonMapper.objectMapper().readTree(response.readEntity(String.class));
    } finally {
      client.close();
    }
  }

  /**
   * Same request as rolesJsonFromRolesEndpoint, but for the path roles/<roleName> with no
   * namespace parameter. The body is parsed into a generic string-keyed map through Jolt's
   * JsonUtils.
   */
  public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                                              String authHeaderValue, int expectedStatus) {
    final Client client = ClientBuilder.newClient();
    try {
      final Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
          .path("/" + version + "/roles/" + roleName)
          .request(MediaType.APPLICATION_JSON)
          .header(HttpHeaders.AUTHORIZATION, authHeaderValue)
          .get();

      Assert.assertEquals(response.getStatus(), expectedStatus);
      if (response.getStatus() != 200) {
        return null;
      }

      return JsonUtils.stringToType(response.readEntity(String.class),
          new TypeReference<Map<String, Object>>() {
          });
    } finally {
      client.close();
    }
  }

  /**
   * Same request and status handling as roleJsonFromRolesEndpoint, but the body is deserialized
   * into a Role, so tests can check it against Role values built with the factories above.
   */
  public static Role roleFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                           String authHeaderValue, int expectedStatus) {
    final Client client = ClientBuilder.newClient();
    try {
      final Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
          .path("/" + version + "/roles/" + roleName)
          .request(MediaType.APPLICATION_JSON)
          .header(HttpHeaders.AUTHORIZATION, authHeaderValue)
          .get();

      Assert.assertEquals(response.getStatus(), expectedStatus);
      if (response.getStatus() != 200) {
        return null;
      }

      return JsonUtils.stringToType(response.readEntity(String.class),
          new TypeReference<Role>(){});
    } finally {
      client.close();
    }
  }

}
