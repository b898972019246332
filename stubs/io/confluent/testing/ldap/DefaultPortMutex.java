// Stand-in for Confluent's test library (io.confluent.testing), written for this project.
package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/** Hands out TCP ports so that tests in one JVM never get the same one while it is held. */
public class DefaultPortMutex {

  private final int defaultPort;
  private final Set<Integer> held = new HashSet<>();

  /** {@code defaultPort} is used when a caller asks for port 0 or less. */
  public DefaultPortMutex(int defaultPort) {
    this.defaultPort = defaultPort;
  }

  /**
   * Returns {@code requestedPort} if no one in this JVM holds it and it can be bound, else the next
   * port above it that is both; the port is held until {@link #releasePort(int)}.
   */
  public synchronized int assignPort(int requestedPort) {
    int port = requestedPort > 0 ? requestedPort : defaultPort;
    for (; port <= 65535; port++) {
      if (!held.contains(port) && canBind(port)) {
        held.add(port);
        return port;
      }
    }
    throw new IllegalStateException("No free port at or above " + requestedPort);
  }

  /** Gives a port back; ports never assigned are ignored. */
  public synchronized void releasePort(int port) {
    held.remove(port);
  }

  private static boolean canBind(int port) {
    try {
      new ServerSocket(port).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
