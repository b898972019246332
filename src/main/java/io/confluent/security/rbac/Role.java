/*
 * Models a role as its JSON holds it. The constructor folds a single "policy" and a "policies"
 * list into one map keyed by binding scope. The role writes them back only as "policies", so a
 * role read in either form serializes in the list form. Display name and namespace checks fall
 * back to the name and to "public" when their fields are null.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A role: a name, the name it is shown under, the namespaces it belongs to (comma-separated,
 * "public" when none is given) and one access policy per binding scope.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Role {

  public static final String PUBLIC_NAMESPACE = "public";

  private final String name;
  private final String displayName;
  private final String namespace;
  private final boolean internal;
  private final Map<String, AccessPolicy> accessPolicies;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("namespace") String namespace,
              @JsonProperty("internal") Boolean internal,
              @JsonProperty("policy") AccessPolicy policy,
              @JsonProperty("policies") List<AccessPolicy> policies) {
    this.name = name;
    this.displayName = displayName;
    this.namespace = namespace;
    // A missing or null "internal" reads as false.
    this.internal = Boolean.TRUE.equals(internal);
    this.accessPolicies = new LinkedHashMap<>();
    List<AccessPolicy> all = new ArrayList<>();
    if (policy != null) {
      all.add(policy);
    }
    if (policies != null) {
      all.addAll(policies);
    }
    for (AccessPolicy accessPolicy : all) {
      // Keyed by binding scope, so a later policy for the same scope replaces an earlier one: a
      // list entry wins over "policy". The map keeps each scope at the position where it was first
      // added.
      accessPolicies.put(accessPolicy.bindingScope(), accessPolicy);
    }
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public String displayName() {
    return displayName == null ? name : displayName;
  }

  @JsonProperty
  public String namespace() {
    return namespace;
  }

  @JsonProperty
  public boolean internal() {
    return internal;
  }

  @JsonIgnore
  public Map<String, AccessPolicy> accessPolicies() {
    // Read-only view that still reflects the role's own map.
    return Collections.unmodifiableMap(accessPolicies);
  }

  @JsonProperty("policies")
  public Collection<AccessPolicy> flatAccessPolicies() {
    return Collections.unmodifiableCollection(accessPolicies.values());
  }

  public boolean isInNamespace(String ns) {
    if (namespace == null) {
      return PUBLIC_NAMESPACE.equals(ns);
    }
    // Entries are matched exactly, without trimming: "public,ksql" contains "ksql" but "public,
    // ksql" does not.
    return Arrays.asList(namespace.split(",")).contains(ns);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Role)) {
      return false;
    }
    Role that = (Role) o;
    // Compares displayName(), so a role with no display name equals one whose display name is its
    // name.
    return Objects.equals(name, that.name) && Objects.equals(displayName(), that.displayName())
        && Objects.equals(namespace, that.namespace) && internal == that.internal
        && accessPolicies.equals(that.accessPolicies);
  }

  @Override
  public int hashCode() {
    // Uses only name and namespace, which equal roles always share, so it stays consistent with
    // equals.
    return Objects.hash(name, namespace);
  }

  @Override
  public String toString() {
    return name;
  }
}
