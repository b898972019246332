/*
 * Maps a token reply between JSON and Java. The creator parameters and the accessors carry the
 * same snake_case names, so a response written with this class reads back into the same three
 * values. expires_in is held as a long count of seconds; nothing here checks or converts it.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A token issued to an authenticated user: {"auth_token", "token_type", "expires_in"}, the
 * last in seconds.
 */
public class AuthenticationResponse {

  private final String authToken;
  private final String tokenType;
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    this.authToken = authToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("auth_token")
  public String authToken() {
    return authToken;
  }

  @JsonProperty("token_type")
  public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }
}
