/*
 * Wraps Scope.Builder so every scope starts from a Kafka cluster id. KSQL and Connect clusters are
 * added under their ClusterType type names, and the built Scope is handed to MdsScope.
 */
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

/**
 * Builds the MdsScope of a Kafka cluster and, optionally, clusters in it.
 */
public class ScopeBuilder {

  private final Scope.Builder builder = new Scope.Builder();

  /**
   * Private, so withKafka is the only way in and the Kafka cluster is never left out.
   */
  private ScopeBuilder(String kafkaClusterId) {
    builder.withKafkaCluster(kafkaClusterId);
  }

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    return new ScopeBuilder(kafkaClusterId);
  }

  public ScopeBuilder withKSQL(String ksqlClusterId) {
    builder.withCluster(ClusterType.KSQL_CLUSTER.type(), ksqlClusterId);
    return this;
  }

  public ScopeBuilder withConnect(String connectClusterId) {
    builder.withCluster(ClusterType.CONNECT_CLUSTER.type(), connectClusterId);
    return this;
  }

  public MdsScope build() {
    return new MdsScope(builder.build());
  }
}
