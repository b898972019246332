/*
 * A JSON-bound role binding with snake_case names, compared by all four fields. Null fields are
 * left out of the output.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A role binding of the IAM v2 API: {"id", "principal", "role_name", "crn_pattern"}.
 * The id is given by the server.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class V2RoleBinding {

  /**
   * Null in a binding sent for creation, so NON_NULL leaves it out of the JSON.
   */
  private final String id;
  private final String principal;
  private final String roleName;
  private final String crnPattern;

  /**
   * The JSON names role_name and crn_pattern map to the camelCase fields; missing fields stay
   * null.
   */
  @JsonCreator
  public V2RoleBinding(@JsonProperty("id") String id,
                       @JsonProperty("principal") String principal,
                       @JsonProperty("role_name") String roleName,
                       @JsonProperty("crn_pattern") String crnPattern) {
    this.id = id;
    this.principal = principal;
    this.roleName = roleName;
    this.crnPattern = crnPattern;
  }

  /**
   * Explicit names keep the snake_case keys on output too, instead of names derived from the
   * accessors.
   */
  @JsonProperty("id")
  public String id() {
    return id;
  }

  @JsonProperty("principal")
  public String principal() {
    return principal;
  }

  @JsonProperty("role_name")
  public String roleName() {
    return roleName;
  }

  @JsonProperty("crn_pattern")
  public String crnPattern() {
    return crnPattern;
  }

  /**
   * The id is part of equality, so the same binding with and without an id compares unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof V2RoleBinding)) {
      return false;
    }
    V2RoleBinding that = (V2RoleBinding) o;
    return Objects.equals(id, that.id) && Objects.equals(principal, that.principal)
        && Objects.equals(roleName, that.roleName) && Objects.equals(crnPattern, that.crnPattern);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, principal, roleName, crnPattern);
  }

  /**
   * Uses the JSON names role_name and crn_pattern, so the output reads like the wire format.
   */
  @Override
  public String toString() {
    return "V2RoleBinding(id=" + id + ", principal=" + principal + ", role_name=" + roleName
        + ", crn_pattern=" + crnPattern + ")";
  }
}
