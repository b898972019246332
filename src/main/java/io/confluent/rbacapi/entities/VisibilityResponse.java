/*
 * Holds the answer to one VisibilityRequest: the Kafka cluster's visibility, plus one entry per
 * asked Connect, ksql and Schema Registry cluster ID in request order. Public fields and
 * no-argument constructors let Jackson read and write it without annotations.
 */
package io.confluent.rbacapi.entities;

import java.util.List;

/**
 * Whether a principal can see a Kafka cluster and each cluster asked about in it.
 */
public class VisibilityResponse {

  public Visibility kafkaCluster;
  public List<Visibility> connectClusters;
  public List<Visibility> ksqlClusters;
  public List<Visibility> schemaRegistryClusters;

  public VisibilityResponse() {
  }

  public VisibilityResponse(Visibility kafkaCluster, List<Visibility> connectClusters,
                            List<Visibility> ksqlClusters, List<Visibility> schemaRegistryClusters) {
    this.kafkaCluster = kafkaCluster;
    this.connectClusters = connectClusters;
    this.ksqlClusters = ksqlClusters;
    this.schemaRegistryClusters = schemaRegistryClusters;
  }

  /**
   * Pairs a cluster ID with whether the principal in question may see that cluster.
   */
  public static class Visibility {
    public String clusterId;
    public boolean visible;

    public Visibility() {
    }

    public Visibility(String clusterId, boolean visible) {
      this.clusterId = clusterId;
      this.visible = visible;
    }
  }
}
