/*
 * Turns an RBAC role into the 1.0 API form: its display name plus one access policy. Jackson
 * serializes it through the annotated accessors.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.util.Iterator;

/**
 * A role as the 1.0 API shows it: its display name and a single access policy.
 */
public class V1Role {

  private final String name;
  private final AccessPolicy accessPolicy;

  @JsonCreator
  public V1Role(@JsonProperty("name") String name,
                @JsonProperty("accessPolicy") AccessPolicy accessPolicy) {
    this.name = name;
    this.accessPolicy = accessPolicy;
  }

  public static V1Role of(Role role) {
    // Only the first policy from flatAccessPolicies is kept and any further ones are left out of
    // this view. A role with no policies gets a null accessPolicy.
    Iterator<AccessPolicy> policies = role.flatAccessPolicies().iterator();
    return new V1Role(role.displayName(), policies.hasNext() ? policies.next() : null);
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }
}
