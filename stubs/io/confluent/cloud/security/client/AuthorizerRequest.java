// Stand-in for AuthorizerRequest of Confluent's cloud security client, written for this project.
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/**
 * Asks whether a principal ("User:alice") may perform each of a list of actions: {"principal",
 * "actions": [{"scope", "resourceType", "resourceName", "patternType", "operation"}]}.
 */
public class AuthorizerRequest {

  private final String principal;
  private final List<Action> actions;

  @JsonCreator
  public AuthorizerRequest(@JsonProperty("principal") String principal,
                           @JsonProperty("actions") List<Action> actions) {
    this.principal = principal;
    this.actions = actions;
  }

  @JsonProperty
  public String principal() {
    return principal;
  }

  @JsonProperty
  public List<Action> actions() {
    return actions;
  }
}
