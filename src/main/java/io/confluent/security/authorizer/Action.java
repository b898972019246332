/*
 * Describes one request to authorize: a required scope, a resource pattern and an operation. JSON
 * reading and writing flatten the pattern into resourceType, resourceName and patternType, the
 * same names the @JsonCreator constructor accepts, so an action can be read back from its own
 * JSON.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * An operation on a resource within a scope.
 */
public class Action {

  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  public Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
    // A resource given only by type and name is treated as a LITERAL pattern.
    this(scope, new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), operation);
  }

  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
                @JsonProperty("resourceType") String resourceType,
                @JsonProperty("resourceName") String resourceName,
                @JsonProperty("patternType") PatternType patternType,
                @JsonProperty("operation") String operation) {
    this(scope, new ResourcePattern(resourceType, resourceName, patternType),
        new Operation(operation));
  }

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    // Only the scope is checked for null here.
    this.scope = Objects.requireNonNull(scope, "scope");
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourcePattern.resourceType();
  }

  @JsonProperty
  public String resourceName() {
    return resourcePattern.name();
  }

  @JsonProperty
  public PatternType patternType() {
    return resourcePattern.patternType();
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  /**
   * Hidden from JSON because its three parts are already written by the getters above.
   */
  @JsonIgnore
  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Action)) {
      return false;
    }
    Action that = (Action) o;
    // Two actions are equal only when scope, resource pattern and operation are all equal.
    return scope.equals(that.scope) && resourcePattern.equals(that.resourcePattern)
        && operation.equals(that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePattern, operation);
  }

  @Override
  public String toString() {
    return "Action(scope=" + scope + ", resource=" + resourcePattern
        + ", operation=" + operation + ")";
  }
}
