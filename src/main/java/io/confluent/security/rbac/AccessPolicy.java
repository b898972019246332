/*
 * Holds immutable, JSON-mapped policy data for a role. RbacAuthorizer checks a policy's binding
 * scope against where a binding sits. It then looks through the ResourceOperations for the
 * action's resource type and operation, and when bindWithResource is set it also requires one of
 * the binding's resource patterns to match.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * The operations a role allows on each resource type when it is bound at a binding scope
 * ("cluster", "cloud-cluster", "environment", "organization" or "root"). A policy bound with
 * resources applies only to the resource patterns of the binding.
 */
public class AccessPolicy {

  private final String bindingScope;
  /**
   * A missing JSON value reads as false, which lets the policy apply to every resource of the
   * allowed types.
   */
  private final boolean bindWithResource;
  private final Collection<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("bindingScope") String bindingScope,
                      @JsonProperty("bindWithResource") boolean bindWithResource,
                      @JsonProperty("allowedOperations") Collection<ResourceOperations> allowedOperations) {
    this.bindingScope = bindingScope;
    this.bindWithResource = bindWithResource;
    // Null becomes an empty list, which allows nothing; the copy keeps order, and equals compares
    // lists, so the same entries in another order are not equal.
    this.allowedOperations = allowedOperations == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(allowedOperations));
  }

  @JsonProperty
  public String bindingScope() {
    return bindingScope;
  }

  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public Collection<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AccessPolicy)) {
      return false;
    }
    AccessPolicy that = (AccessPolicy) o;
    return bindWithResource == that.bindWithResource
        && Objects.equals(bindingScope, that.bindingScope)
        && allowedOperations.equals(that.allowedOperations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bindingScope, bindWithResource, allowedOperations);
  }

  /**
   * Holds one resource type and its operation names; RbacAuthorizer treats RbacRoles.ALL in either
   * place as matching anything.
   */
  public static class ResourceOperations {
    private final String resourceType;
    private final Collection<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      // Null becomes an empty list, so the entry then matches no operation.
      this.operations = operations == null ? Collections.emptyList()
          : Collections.unmodifiableList(new ArrayList<>(operations));
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public Collection<String> operations() {
      return operations;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ResourceOperations)) {
        return false;
      }
      ResourceOperations that = (ResourceOperations) o;
      return Objects.equals(resourceType, that.resourceType) && operations.equals(that.operations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(resourceType, operations);
    }
  }
}
