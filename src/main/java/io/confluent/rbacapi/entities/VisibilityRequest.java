/*
 * Carries one visibility question as JSON: a Kafka cluster ID plus lists of Connect, ksql and
 * Schema Registry cluster IDs inside it. Jackson fills it through the annotated constructor and
 * reads it back through the accessors. V1RbacResource.getVisibilityForPrincipal turns each request
 * into exactly one VisibilityResponse, in the same order.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Asks which of a Kafka cluster and the clusters in it a principal can see.
 */
public class VisibilityRequest {

  private final String kafkaClusterId;
  /**
   * A list left out of the JSON arrives as null. The visibility endpoint treats a null list as no
   * clusters and answers it with an empty list.
   */
  private final List<String> connectClusterIds;
  private final List<String> ksqlClusterIds;
  private final List<String> schemaRegistryClusterIds;

  @JsonCreator
  public VisibilityRequest(@JsonProperty("kafkaClusterId") String kafkaClusterId,
                           @JsonProperty("connectClusterIds") List<String> connectClusterIds,
                           @JsonProperty("ksqlClusterIds") List<String> ksqlClusterIds,
                           @JsonProperty("schemaRegistryClusterIds") List<String> schemaRegistryClusterIds) {
    this.kafkaClusterId = kafkaClusterId;
    this.connectClusterIds = connectClusterIds;
    this.ksqlClusterIds = ksqlClusterIds;
    this.schemaRegistryClusterIds = schemaRegistryClusterIds;
  }

  @JsonProperty
  public String kafkaClusterId() {
    return kafkaClusterId;
  }

  @JsonProperty
  public List<String> connectClusterIds() {
    return connectClusterIds;
  }

  @JsonProperty
  public List<String> ksqlClusterIds() {
    return ksqlClusterIds;
  }

  @JsonProperty
  public List<String> schemaRegistryClusterIds() {
    return schemaRegistryClusterIds;
  }
}
