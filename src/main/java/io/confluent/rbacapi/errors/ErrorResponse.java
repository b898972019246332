/*
 * Jackson reads and writes the public fields directly.
 */
package io.confluent.rbacapi.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of an error answer: {"error_code": 400, "message": "..."}.
 */
public class ErrorResponse {

  @JsonProperty("error_code")
  public int errorCode;

  @JsonProperty("message")
  public String message;

  /**
   * The no-argument constructor lets Jackson create an instance when it reads an error body.
   */
  public ErrorResponse() {
  }

  public ErrorResponse(int errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  @Override
  public String toString() {
    return "ErrorResponse(error_code=" + errorCode + ", message=" + message + ")";
  }
}
