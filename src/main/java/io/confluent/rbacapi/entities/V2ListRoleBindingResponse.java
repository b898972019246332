package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * {"data": [V2RoleBinding, ...], "metadata": {"next": page token}}; the metadata is left out
 * when there is no further page.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class V2ListRoleBindingResponse {

  private final List<V2RoleBinding> data;
  private final Metadata metadata;

  @JsonCreator
  public V2ListRoleBindingResponse(@JsonProperty("data") List<V2RoleBinding> data,
                                   @JsonProperty("metadata") Metadata metadata) {
    this.data = data;
    this.metadata = metadata;
  }

  @JsonProperty
  public List<V2RoleBinding> data() {
    return data;
  }

  @JsonProperty
  public Metadata metadata() {
    return metadata;
  }

  /**
   * The page token to pass as page_token for the next page.
   */
  public static class Metadata {
    private final String next;

    @JsonCreator
    public Metadata(@JsonProperty("next") String next) {
      this.next = next;
    }

    @JsonProperty
    public String next() {
      return next;
    }
  }
}
