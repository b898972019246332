/*
 * Names an operation by an exact, case-sensitive string; Jackson reads and writes it as a bare
 * JSON string, and a null name is rejected.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class Operation {

  private final String name;

  @JsonCreator
  public Operation(String name) {
    this.name = Objects.requireNonNull(name, "operation");
  }

  @JsonValue
  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && name.equals(((Operation) o).name);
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
