package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

/**
 * The role bindings at one scope: principal to role name to the resource patterns bound
 * (empty for a role bound without resources).
 */
public class ScopeRoleBindingMapping {

  private final Scope scope;
  private final Map<String, Map<String, List<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") Scope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, List<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, List<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }
}
