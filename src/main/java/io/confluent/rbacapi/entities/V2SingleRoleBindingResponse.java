/*
 * Wraps one role binding under a "data" key for JSON. Jackson builds it through the annotated
 * constructor and writes it back out through the data() accessor.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {"data": V2RoleBinding}
 */
public class V2SingleRoleBindingResponse {

  private final V2RoleBinding data;

  @JsonCreator
  public V2SingleRoleBindingResponse(@JsonProperty("data") V2RoleBinding data) {
    this.data = data;
  }

  @JsonProperty
  public V2RoleBinding data() {
    return data;
  }
}
