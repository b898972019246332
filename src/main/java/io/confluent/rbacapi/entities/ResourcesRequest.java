/*
 * A JSON-bound scope and list of resource patterns with value equality. Unknown JSON fields are
 * ignored, and null parts are left out when written.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;
import java.util.Objects;

/**
 * The resource patterns of a role binding at a scope. Either part may be missing (null);
 * the server tells which.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourcesRequest {

  private final MdsScope scope;
  private final List<ResourcePattern> resourcePatterns;

  /**
   * Either argument may be null, and the list is stored as given.
   */
  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") MdsScope scope,
                          @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public List<ResourcePattern> resourcePatterns() {
    return resourcePatterns;
  }

  /**
   * Compares null-safely, so two requests that both lack a scope are equal when their patterns are
   * equal. Scope equality is MdsScope's.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcesRequest)) {
      return false;
    }
    ResourcesRequest that = (ResourcesRequest) o;
    return Objects.equals(scope, that.scope)
        && Objects.equals(resourcePatterns, that.resourcePatterns);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePatterns);
  }

  @Override
  public String toString() {
    return "ResourcesRequest(scope=" + scope + ", resourcePatterns=" + resourcePatterns + ")";
  }
}
