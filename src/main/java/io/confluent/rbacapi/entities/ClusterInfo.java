/*
 * A JSON-bound registry entry with value equality over all four fields. The protocol must be
 * spelled as a Protocol constant name, such as "HTTP".
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Objects;

/**
 * An entry of the cluster registry: a named cluster, its scope, hosts and protocol.
 */
public class ClusterInfo {

  private final String clusterName;
  private final Scope scope;
  private final List<HostInfo> hosts;
  private final Protocol protocol;

  /**
   * Fields missing from the JSON stay null, and the hosts list is stored as given.
   */
  @JsonCreator
  public ClusterInfo(@JsonProperty("clusterName") String clusterName,
                     @JsonProperty("scope") Scope scope,
                     @JsonProperty("hosts") List<HostInfo> hosts,
                     @JsonProperty("protocol") Protocol protocol) {
    this.clusterName = clusterName;
    this.scope = scope;
    this.hosts = hosts;
    this.protocol = protocol;
  }

  @JsonProperty
  public String clusterName() {
    return clusterName;
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public List<HostInfo> hosts() {
    return hosts;
  }

  @JsonProperty
  public Protocol protocol() {
    return protocol;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ClusterInfo)) {
      return false;
    }
    ClusterInfo that = (ClusterInfo) o;
    // protocol is an enum, so identity comparison is enough; the other fields are compared
    // null-safely.
    return Objects.equals(clusterName, that.clusterName) && Objects.equals(scope, that.scope)
        && Objects.equals(hosts, that.hosts) && protocol == that.protocol;
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterName, scope, hosts, protocol);
  }

  @Override
  public String toString() {
    return "ClusterInfo(clusterName=" + clusterName + ", scope=" + scope + ", hosts=" + hosts
        + ", protocol=" + protocol + ")";
  }
}
