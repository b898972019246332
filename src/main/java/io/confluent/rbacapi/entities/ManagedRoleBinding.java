/*
 * A JSON-bound role binding for output: principal, role, scope and optional resource patterns. It
 * has no equals, so it compares by identity.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;

/**
 * A role binding at a scope that the caller may manage; resource patterns only for a
 * binding with resources.
 */
public class ManagedRoleBinding {

  private final String principal;
  private final String role;
  private final Scope scope;
  private final List<ResourcePattern> resourcePatterns;

  /**
   * resourcePatterns is null when the JSON has none, and the list is stored as given.
   */
  @JsonCreator
  public ManagedRoleBinding(@JsonProperty("principal") String principal,
                            @JsonProperty("role") String role,
                            @JsonProperty("scope") Scope scope,
                            @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }

  @JsonProperty
  public String principal() {
    return principal;
  }

  @JsonProperty
  public String role() {
    return role;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public List<ResourcePattern> resourcePatterns() {
    return resourcePatterns;
  }
}
