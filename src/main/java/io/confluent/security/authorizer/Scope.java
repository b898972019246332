package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scope is a path of named elements (such as "organization=o1") and, at its end,
 * a map of cluster type to cluster id (such as "kafka-cluster" to "K1").
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final String CLUSTER_BINDING_SCOPE = "cluster";
  public static final String ROOT_BINDING_SCOPE = "root";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    this.path = path == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = clusters == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(new LinkedHashMap<>(clusters));
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Scope(Collections.emptyList(),
        Collections.singletonMap(KAFKA_CLUSTER_TYPE, kafkaClusterId));
  }

  @JsonProperty
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  @JsonIgnore
  public String kafkaClusterId() {
    return clusters.get(KAFKA_CLUSTER_TYPE);
  }

  /**
   * Returns the scope this one is nested in: a cluster other than Kafka sits in its Kafka
   * cluster, a Kafka cluster in the path, and each path element in the path before it.
   * The root scope has no parent.
   */
  @JsonIgnore
  public Scope parent() {
    if (clusters.size() > 1 && clusters.containsKey(KAFKA_CLUSTER_TYPE)) {
      return new Scope(path, Collections.singletonMap(KAFKA_CLUSTER_TYPE, kafkaClusterId()));
    } else if (!clusters.isEmpty()) {
      return new Scope(path, Collections.emptyMap());
    } else if (!path.isEmpty()) {
      return new Scope(path.subList(0, path.size() - 1), Collections.emptyMap());
    }
    return null;
  }

  /**
   * Returns true if this scope is the given scope or one of its ancestors.
   */
  public boolean containsScope(Scope scope) {
    for (Scope s = scope; s != null; s = s.parent()) {
      if (equals(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The binding scope of a role binding at this scope: "cluster" for a cluster scope, the
   * type of the last path element ("organization" for "organization=o1"), or "root".
   */
  @JsonIgnore
  public String bindingScope() {
    if (!clusters.isEmpty()) {
      return CLUSTER_BINDING_SCOPE;
    } else if (!path.isEmpty()) {
      String last = path.get(path.size() - 1);
      int index = last.indexOf('=');
      return index < 0 ? last : last.substring(0, index);
    }
    return ROOT_BINDING_SCOPE;
  }

  /**
   * Returns this scope or its nearest ancestor whose binding scope is the one given,
   * or null if there is none.
   */
  public Scope ancestorWithBindingScope(String bindingScope) {
    for (Scope s = this; s != null; s = s.parent()) {
      if (s.bindingScope().equals(bindingScope)) {
        return s;
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path;
    private final Map<String, String> clusters = new LinkedHashMap<>();

    public Builder(String... path) {
      this.path = new ArrayList<>(Arrays.asList(path));
    }

    public Builder addPath(String element) {
      path.add(element);
      return this;
    }

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
