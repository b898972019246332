package io.confluent.rbacapi.comparators;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Orders scopes by path (element by element, a prefix first), then those without clusters
 * first, then by Kafka cluster id, then a Kafka cluster alone before one with other
 * clusters, which are compared by cluster type and then id. Returns -1, 0 or 1.
 */
public class ScopeComparator implements Comparator<Scope> {

  private static final ScopeComparator INSTANCE = new ScopeComparator();

  public static ScopeComparator getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(Scope a, Scope b) {
    int result = compareLists(a.path(), b.path());
    if (result == 0) {
      result = Boolean.compare(!a.clusters().isEmpty(), !b.clusters().isEmpty());
    }
    if (result == 0) {
      result = compareNullsFirst(a.kafkaClusterId(), b.kafkaClusterId());
    }
    if (result == 0) {
      result = compareLists(otherClusters(a), otherClusters(b));
    }
    return Integer.signum(result);
  }

  /**
   * The clusters other than Kafka, as "type", "id", ... sorted by type.
   */
  private static List<String> otherClusters(Scope scope) {
    List<String> result = new ArrayList<>();
    for (Map.Entry<String, String> e : new TreeMap<>(scope.clusters()).entrySet()) {
      if (!Scope.KAFKA_CLUSTER_TYPE.equals(e.getKey())) {
        result.add(e.getKey());
        result.add(e.getValue());
      }
    }
    return result;
  }

  private static int compareLists(List<String> a, List<String> b) {
    for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
      int result = compareNullsFirst(a.get(i), b.get(i));
      if (result != 0) {
        return result;
      }
    }
    return Integer.compare(a.size(), b.size());
  }

  private static int compareNullsFirst(String a, String b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return a.compareTo(b);
  }
}
