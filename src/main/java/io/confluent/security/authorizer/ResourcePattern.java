/*
 * Describes which resources a role binding covers and tests a concrete resource against it.
 * Jackson builds it from a resourceType string, a name and an optional patternType.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource type with a name that is matched literally or as a prefix. A pattern without
 * a pattern type is literal.
 */
public class ResourcePattern {

  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
                         @JsonProperty("name") String name,
                         @JsonProperty("patternType") PatternType patternType) {
    // The string is wrapped in a ResourceType and then goes through the same null checks as the
    // other constructor.
    this(new ResourceType(resourceType), name, patternType);
  }

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = Objects.requireNonNull(resourceType, "resourceType");
    this.name = Objects.requireNonNull(name, "name");
    // Null defaults to LITERAL, so JSON without a patternType reads as a literal pattern.
    this.patternType = patternType == null ? PatternType.LITERAL : patternType;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public PatternType patternType() {
    return patternType;
  }

  /**
   * Returns true if this pattern covers the resource of the given type and name.
   */
  public boolean matches(ResourceType type, String resourceName) {
    if (!resourceType.equals(type)) {
      return false;
    }
    // Example: LITERAL "orders" matches only "orders", and LITERAL "*" matches any name; PREFIXED
    // "orders-" matches "orders-eu" but not "order". A PREFIXED "*" is not a wildcard, and any
    // other pattern type matches nothing.
    switch (patternType) {
      case LITERAL:
        return name.equals(WILDCARD_RESOURCE) || name.equals(resourceName);
      case PREFIXED:
        return resourceName.startsWith(name);
      default:
        return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    // Pattern types are enum constants, so == compares them.
    return resourceType.equals(that.resourceType) && name.equals(that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
