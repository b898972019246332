/*
 * A JSON-bound pair of a destination organization id and a transaction id. With no equals, two
 * instances are equal only if they are the same object.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks to copy the role bindings of one organization to another.
 */
public class DuplicateRequest {

  private final String destOrganizationId;
  private final String transactionId;

  /**
   * Fields missing from the JSON stay null.
   */
  @JsonCreator
  public DuplicateRequest(@JsonProperty("destOrganizationId") String destOrganizationId,
                          @JsonProperty("transactionId") String transactionId) {
    this.destOrganizationId = destOrganizationId;
    this.transactionId = transactionId;
  }

  @JsonProperty
  public String destOrganizationId() {
    return destOrganizationId;
  }

  @JsonProperty
  public String transactionId() {
    return transactionId;
  }
}
