/*
 * Reads role definitions from a JSON resource on the classpath through Jackson, then indexes them.
 * The constructor copies the role list and walks each role's flattened access policies to collect
 * every resource type and operation they name. role() finds a role by name, and load() or
 * loadDefaultPolicy() build the whole set from a resource file.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.utils.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The role definitions of an MDS, read from a JSON resource {"roles": [...]}.
 */
public class RbacRoles {

  public static final String CP_ROLES_RESOURCE = "default_rbac_roles.json";
  public static final String CLOUD_ROLES_RESOURCE = "cloud_rbac_roles.json";
  public static final String ALL = "All";

  /**
   * Seeds the operation set, so Kafka's own operations are listed even when no policy names them.
   */
  private static final List<String> KAFKA_OPERATIONS = Arrays.asList(ALL, "Read", "Write",
      "Create", "Delete", "Alter", "Describe", "ClusterAction", "DescribeConfigs", "AlterConfigs",
      "IdempotentWrite");

  private final List<Role> roles;
  /**
   * TreeSets keep names sorted and drop duplicates.
   */
  private final Set<String> resourceTypes = new TreeSet<>();
  private final Set<String> operations = new TreeSet<>(KAFKA_OPERATIONS);

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles) {
    // A null roles list throws NullPointerException here.
    this.roles = Collections.unmodifiableList(new ArrayList<>(roles));
    for (Role role : roles) {
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        for (AccessPolicy.ResourceOperations ops : policy.allowedOperations()) {
          resourceTypes.add(ops.resourceType());
          operations.addAll(ops.operations());
        }
      }
    }
    // "All" is a wildcard rather than a type, so it is dropped after the loop. "All" stays in
    // operations because the seed list holds it.
    resourceTypes.remove(ALL);
  }

  public static RbacRoles load(String resourceName) {
    try (InputStream in = RbacRoles.class.getClassLoader().getResourceAsStream(resourceName)) {
      // getResourceAsStream returns null for a missing resource, so this check turns that case
      // into a clear error.
      if (in == null) {
        throw new IllegalStateException("Role definitions not found: " + resourceName);
      }
      return JsonMapper.objectMapper().readValue(in, RbacRoles.class);
    } catch (IOException e) {
      // Read and parse failures become unchecked, and try-with-resources still closes the stream.
      throw new IllegalStateException("Role definitions could not be read: " + resourceName, e);
    }
  }

  public static RbacRoles loadDefaultPolicy(boolean isCloud) {
    return load(isCloud ? CLOUD_ROLES_RESOURCE : CP_ROLES_RESOURCE);
  }

  public List<Role> roles() {
    return roles;
  }

  /**
   * Returns the role of the given name, or null if there is none.
   */
  public Role role(String name) {
    // A linear scan where the first match wins, so if two roles share a name the earlier one is
    // returned.
    for (Role role : roles) {
      if (role.name().equals(name)) {
        return role;
      }
    }
    return null;
  }

  /**
   * The resource types that the policies name, "All" aside.
   */
  public Set<String> resourceTypes() {
    return Collections.unmodifiableSet(resourceTypes);
  }

  /**
   * The operations that the policies name, and Kafka's own operations.
   */
  public Set<String> operations() {
    return Collections.unmodifiableSet(operations);
  }
}
