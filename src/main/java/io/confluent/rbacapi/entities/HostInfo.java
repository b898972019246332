package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HostInfo {

  private final String host;
  private final int port;

  @JsonCreator
  public HostInfo(@JsonProperty("host") String host, @JsonProperty("port") int port) {
    this.host = host;
    this.port = port;
  }

  @JsonProperty
  public String host() {
    return host;
  }

  @JsonProperty
  public int port() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    // A null or foreign object fails the instanceof check and is therefore unequal.
    if (!(o instanceof HostInfo)) {
      return false;
    }
    HostInfo that = (HostInfo) o;
    return port == that.port && Objects.equals(host, that.host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port);
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
