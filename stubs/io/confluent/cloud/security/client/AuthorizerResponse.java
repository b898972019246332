// Stand-in for AuthorizerResponse of Confluent's cloud security client, written for this project.
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.AuthorizeResult;

/**
 * The answer to one action of an AuthorizerRequest: {"result": "ALLOWED"} or "DENIED".
 */
public class AuthorizerResponse {

  private final AuthorizeResult result;

  @JsonCreator
  public AuthorizerResponse(@JsonProperty("result") AuthorizeResult result) {
    this.result = result;
  }

  @JsonProperty
  public AuthorizeResult result() {
    return result;
  }
}
