package io.confluent.rbacapi.utils;

/**
 * The cluster types of a scope's clusters map. toString() gives the type string, which is
 * what a query parameter carries.
 */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  CONNECT_CLUSTER("connect-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster");

  private final String type;

  ClusterType(String type) {
    this.type = type;
  }

  public String type() {
    return type;
  }

  /**
   * Accepts the type string ("kafka-cluster") or the constant name ("KAFKA_CLUSTER").
   */
  public static ClusterType fromString(String value) {
    for (ClusterType clusterType : values()) {
      if (clusterType.type.equals(value) || clusterType.name().equals(value)) {
        return clusterType;
      }
    }
    throw new IllegalArgumentException("Unknown cluster type: " + value);
  }

  @Override
  public String toString() {
    return type;
  }
}
