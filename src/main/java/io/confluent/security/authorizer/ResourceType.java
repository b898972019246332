/*
 * A resource type identified only by its name, written and read by Jackson as a bare JSON string.
 * Equality and hashing compare the name case-sensitively, and the name must not be null.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class ResourceType {

  private final String name;

  @JsonCreator
  public ResourceType(String name) {
    this.name = Objects.requireNonNull(name, "resourceType");
  }

  @JsonValue
  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && name.equals(((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
