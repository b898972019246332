/*
 * Keeps a list of named clusters, each with a scope, in memory and saves changes as a JSON value
 * on the cluster-wide default broker config through the admin client. Writers build an updated
 * copy, save it, then poll until reconfigure, driven by the config change, has swapped in an equal
 * list. Each parsed list is validated, sorted by name and unmodifiable. A null value restores the
 * list parsed at startup.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;

/**
 * The cluster registry: named clusters with their scopes and hosts. It is kept in the dynamic
 * broker config of the metadata cluster; every node loads it when the broker reconfigures it,
 * and falls back to its own startup value when the dynamic value is deleted.
 */
public class ClusterRegistryService {

  /**
   * In Kafka, a broker resource with an empty name addresses the cluster-wide default broker
   * config, not one broker.
   */
  public static final ConfigResource CLUSTER_RESOURCE =
      new ConfigResource(ConfigResource.Type.BROKER, "");
  private static final long SAVE_TIMEOUT_MS = 30_000L;

  private final ObjectMapper objectMapper;
  private final ConfluentAdmin internalAdminClient;
  /**
   * Parsed once in the constructor; reconfigure(null) returns to it.
   */
  private final List<ClusterInfo> startupClusters;
  /**
   * Volatile so readers see the list reconfigure swaps in; it is only ever replaced whole, never
   * changed in place.
   */
  private volatile List<ClusterInfo> clusters;

  public ClusterRegistryService(String startupJson, ObjectMapper objectMapper,
                                ConfluentAdmin internalAdminClient) {
    this.objectMapper = objectMapper;
    this.internalAdminClient = internalAdminClient;
    // An invalid startup value throws ConfigException here, so no service is built with a bad
    // registry.
    this.startupClusters = parse(startupJson);
    this.clusters = startupClusters;
  }

  /**
   * Loads the registry from a dynamic config value; null restores the startup value.
   */
  public void reconfigure(String json) {
    clusters = json == null ? startupClusters : parse(json);
  }

  public List<ClusterInfo> clusters(ClusterType clusterType) {
    return clusters.stream()
        .filter(c -> clusterType == null || clusterType.type().equals(clusterType(c.scope())))
        .collect(Collectors.toList());
  }

  public ClusterInfo cluster(String clusterName) {
    for (ClusterInfo cluster : clusters) {
      if (cluster.clusterName().equals(clusterName)) {
        return cluster;
      }
    }
    return null;
  }

  /**
   * Adds the given clusters, replacing those of the same names, and saves the registry.
   */
  public synchronized void addClusters(List<ClusterInfo> added) {
    // The whole batch is validated before any change, so one bad entry saves nothing.
    validate(added);
    List<ClusterInfo> updated = new ArrayList<>(clusters);
    for (ClusterInfo cluster : added) {
      // Removing before adding replaces a cluster of the same name; if the batch repeats a name,
      // the later entry wins.
      updated.removeIf(c -> c.clusterName().equals(cluster.clusterName()));
      updated.add(cluster);
    }
    save(updated);
  }

  /**
   * Removes the named cluster and saves the registry; false if there is no such cluster.
   */
  public synchronized boolean deleteCluster(String clusterName) {
    List<ClusterInfo> updated = new ArrayList<>(clusters);
    // Nothing is saved when no cluster has the name.
    if (!updated.removeIf(c -> c.clusterName().equals(clusterName))) {
      return false;
    }
    save(updated);
    return true;
  }

  private void save(List<ClusterInfo> updated) {
    String json = toJson(updated);
    Map<ConfigResource, Collection<AlterConfigOp>> request = new HashMap<>();
    request.put(CLUSTER_RESOURCE, Collections.singletonList(
        new AlterConfigOp(new ConfigEntry(RbacApiAppConfig.CLUSTER_REGISTRY_FULL_CONFIG, json),
            AlterConfigOp.OpType.SET)));
    try {
      // SET replaces the whole JSON value with the full updated list; the admin call waits up to
      // 30 seconds.
      internalAdminClient.incrementalAlterConfigs(request)
          .values().get(CLUSTER_RESOURCE).get(SAVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      // wait until the reconfiguration has reached this node
      long deadline = System.currentTimeMillis() + 5_000L;
      // Both sides are sorted, so order does not matter; if the change has not arrived within 5
      // seconds, save still returns without error.
      while (!sorted(clusters).equals(sorted(updated)) && System.currentTimeMillis() < deadline) {
        Thread.sleep(10L);
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping, so callers can still see it.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while saving the cluster registry", e);
    } catch (Exception e) {
      // Any other failure, a timeout included, becomes IllegalStateException.
      throw new IllegalStateException("The cluster registry could not be saved", e);
    }
  }

  private List<ClusterInfo> parse(String json) {
    List<ClusterInfo> parsed;
    try {
      // A null or blank value parses as "[]", giving an empty registry.
      parsed = objectMapper.readValue(json == null || json.trim().isEmpty() ? "[]" : json,
          new TypeReference<List<ClusterInfo>>() { });
    } catch (JsonProcessingException e) {
      // Errors name the registry config, so they surface as config errors rather than request
      // errors.
      throw new ConfigException(RbacApiAppConfig.CLUSTER_REGISTRY_CONFIG, json,
          "Invalid JSON: " + e.getOriginalMessage());
    }
    try {
      validate(parsed);
    } catch (IllegalArgumentException e) {
      throw new ConfigException(RbacApiAppConfig.CLUSTER_REGISTRY_CONFIG, json, e.getMessage());
    }
    return sorted(parsed);
  }

  /**
   * Checks names and scopes of clusters; throws IllegalArgumentException with the reason.
   */
  public static void validate(List<ClusterInfo> clusters) {
    for (ClusterInfo cluster : clusters) {
      String name = cluster.clusterName();
      if (name == null || name.isEmpty()) {
        throw new IllegalArgumentException("Invalid cluster : clusterName must be given");
      }
      // For example "east 1" is rejected.
      if (name.chars().anyMatch(Character::isWhitespace)) {
        throw new IllegalArgumentException(
            "Invalid cluster name '" + name + "' : clusterName should not contain whitespaces");
      }
      try {
        // Scope rules come from the v1 validation, e.g. more than two cluster ids, or ids without
        // kafka-cluster; the violation message becomes this exception's message.
        V1ValidationUtil.validate(new V1ValidationUtil.ScopeHolder(cluster.scope()));
      } catch (ConstraintViolationException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  /**
   * The type of a scope's cluster: the cluster other than Kafka if there is one.
   */
  public static String clusterType(Scope scope) {
    String type = V1ValidationUtil.clusterType(scope.clusters());
    // A scope with no cluster ids counts as a Kafka cluster, as does one with only a kafka-cluster
    // id.
    return type == null ? Scope.KAFKA_CLUSTER_TYPE : type;
  }

  private static List<ClusterInfo> sorted(List<ClusterInfo> clusters) {
    List<ClusterInfo> result = new ArrayList<>(clusters);
    result.sort(Comparator.comparing(ClusterInfo::clusterName));
    // Unmodifiable, so a list held in clusters cannot be changed through a caller.
    return Collections.unmodifiableList(result);
  }

  private String toJson(List<ClusterInfo> clusters) {
    try {
      return objectMapper.writeValueAsString(clusters);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
