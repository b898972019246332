/*
 * A JSON-bound scope that a request names either by a registry cluster name or by an explicit path
 * and clusters. Unknown JSON fields are ignored, and a null clusterName is left out of the output.
 * path and clusters are never null, so they are always written, if need be as [] and {}.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The scope of a request: either a cluster name of the cluster registry, or a scope given
 * by its path and clusters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MdsScope {

  /**
   * Null when the scope is given by path and clusters.
   */
  private final String clusterName;
  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public MdsScope(@JsonProperty("clusterName") String clusterName,
                  @JsonProperty("path") List<String> path,
                  @JsonProperty("clusters") Map<String, String> clusters) {
    this.clusterName = clusterName;
    // Null becomes an immutable empty list or map; otherwise the input is copied, and the clusters
    // keep their input order.
    this.path = path == null ? Collections.emptyList() : new ArrayList<>(path);
    this.clusters = clusters == null ? Collections.emptyMap() : new LinkedHashMap<>(clusters);
  }

  /**
   * Takes path and clusters from the Scope; a null scope fails here.
   */
  public MdsScope(String clusterName, Scope scope) {
    this(clusterName, scope.path(), scope.clusters());
  }

  public MdsScope(Scope scope) {
    this(null, scope);
  }

  public static MdsScope of(Scope scope) {
    return new MdsScope(scope);
  }

  @JsonProperty
  public String clusterName() {
    return clusterName;
  }

  @JsonProperty
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  /**
   * Builds a new Scope on each call from path and clusters only, so a scope given only by
   * clusterName yields an empty path and no clusters.
   */
  public Scope scope() {
    return new Scope(path, clusters);
  }

  @JsonIgnore
  public boolean isEmpty() {
    return clusterName == null && path.isEmpty() && clusters.isEmpty();
  }

  /**
   * path and clusters are never null, so they need no null check. Map equality ignores order, so
   * clusters given in a different order are still equal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MdsScope)) {
      return false;
    }
    MdsScope that = (MdsScope) o;
    return Objects.equals(clusterName, that.clusterName) && path.equals(that.path)
        && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, path, clusters);
  }

  @Override
  public String toString() {
    return "MdsScope(clusterName=" + clusterName + ", path=" + path + ", clusters=" + clusters + ")";
  }
}
