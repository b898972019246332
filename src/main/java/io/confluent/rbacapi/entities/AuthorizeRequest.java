/*
 * A JSON-bound pair of a user principal and the actions to check, with value equality over both
 * fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;
import java.util.Objects;

/**
 * Asks whether a user principal may perform each of a list of actions.
 */
public class AuthorizeRequest {

  private final String userPrincipal;
  private final List<Action> actions;

  /**
   * Fields missing from the JSON stay null, and the list is stored as given, not copied.
   */
  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.actions = actions;
  }

  @JsonProperty
  public String userPrincipal() {
    return userPrincipal;
  }

  @JsonProperty
  public List<Action> actions() {
    return actions;
  }

  /**
   * Both fields are compared null-safely, and hashCode uses the same fields so equal requests hash
   * alike.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthorizeRequest)) {
      return false;
    }
    AuthorizeRequest that = (AuthorizeRequest) o;
    return Objects.equals(userPrincipal, that.userPrincipal) && Objects.equals(actions, that.actions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userPrincipal, actions);
  }

  @Override
  public String toString() {
    return "AuthorizeRequest(userPrincipal=" + userPrincipal + ", actions=" + actions + ")";
  }
}
