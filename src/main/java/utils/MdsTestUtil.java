/*
 * Test helpers that find the HTTP server running inside a broker of a metadata cluster, wait for
 * it to start and report the port it is bound to. They also hand out port numbers and build HTTP
 * Basic Authorization header values. The getHttpServer overloads pick a broker from the cluster's
 * metadataCluster (broker 0 unless told otherwise) and cast its HTTP server to
 * KafkaHttpServerImpl. lookupActualMdsPort and awaitHttpServer build on these and block in
 * awaitStarted first; lookupActualMdsPort reads the primary port only after that call returns. The
 * port counter and the port mutex are static, so every caller in the JVM shares them.
 */
package utils;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.DefaultPortMutex;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdsTestUtil {

  public static final String TEST_INFRA_LOGGER_NAME = "TEST_INFRA_LOGGER";

  public static String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  public static String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

  /**
   * The counter starts at 9009 and incrementAndGet runs before each return, so the first call
   * yields 9010 and the next 9011. The atomic increment gives concurrent callers distinct numbers,
   * but nothing here checks that a port is actually free.
   */
  private static final AtomicInteger uniqueishMdsPortInt = new AtomicInteger(9009);

  public static int getUniqueishMdsPort() {
    return uniqueishMdsPortInt.incrementAndGet();
  }

  /**
   * One mutex instance serves every acquirePort and releasePort call in the JVM.
   */
  private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(8090);

  /**
   * Ask the DefaultPortMutex to acquire a port.
   * @param requestedPort - the port to request from DefaultPortMutex
   * @return the assigned port as a string
   */
  public static String acquirePort(int requestedPort) {
    return Integer.toString(DEFAULT_PORT_MUTEX.assignPort(requestedPort));
  }

  /**
   * Pass the integer value of the port that acquirePort returned, so the mutex can hand it out
   * again.
   */
  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }


  public static final Logger testInfraLogger = LoggerFactory.getLogger(TEST_INFRA_LOGGER_NAME);

  public static int findUnusedPort()  {
    return 0;
  }

  public static int lookupActualMdsPort(RbacClusters rbacClusters) throws InterruptedException {
    return lookupActualMdsPort(rbacClusters, 0);
  }

  /**
   * brokerNumber indexes the metadata cluster's broker list. The call blocks until that broker's
   * server reports started, and it can throw InterruptedException while waiting.
   */
  public static int lookupActualMdsPort(RbacClusters rbacClusters, int brokerNumber)
      throws InterruptedException {
    final KafkaHttpServerImpl httpServer = getHttpServer(rbacClusters, brokerNumber);
    httpServer.awaitStarted();

    final int actualMdsPort = httpServer.getPrimaryPort();
    testInfraLogger.info("Actual MDS Port is " + actualMdsPort);
    return actualMdsPort;
  }

  /**
   * Always uses broker 0 of the control-plane cluster, through the single-argument getHttpServer
   * overload.
   */
  public static int lookupActualMdsPort(ControlPlaneMDSCluster cloudRbacCluster)
      throws InterruptedException {
    final KafkaHttpServerImpl httpServer = getHttpServer(cloudRbacCluster);
    httpServer.awaitStarted();

    final int actualMdsPort = httpServer.getPrimaryPort();
    testInfraLogger.info("Actual MDS Port is " + actualMdsPort);
    return actualMdsPort;
  }


  /**
   * Joins the two values with a colon and Base64-encodes the bytes in the platform default
   * charset. For example, "alice" and "pw" give "alice:pw", which becomes "Basic YWxpY2U6cHc=".
   */
  public static String basicAuthHeader(String username, String password) {
    String basicAuthStr = username + ":" + password;
    basicAuthStr = Base64.getEncoder().encodeToString((basicAuthStr.getBytes()));
    return "Basic " + basicAuthStr;
  }

  /**
   * Uses the one value as both username and password, so "bob" is encoded from "bob:bob".
   */
  public static String basicAuthHeader(String usernameAndPassword) {
    return basicAuthHeader(usernameAndPassword, usernameAndPassword);
  }

  public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters) {
    return getHttpServer(rbacClusters, 0);
  }

  /**
   * The cast assumes the broker's HTTP server is a KafkaHttpServerImpl; any other type fails with
   * ClassCastException.
   */
  public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters, int brokerNumber) {
    return (KafkaHttpServerImpl) rbacClusters.metadataCluster.brokers().get(brokerNumber)
        .httpServer().get();
  }


  public static KafkaHttpServerImpl getHttpServer(ControlPlaneMDSCluster cloudRbacCluster) {
    return (KafkaHttpServerImpl) cloudRbacCluster.metadataCluster.brokers().get(0)
        .httpServer().get();
  }

  public static void awaitHttpServer(RbacClusters rbacClusters) throws InterruptedException {
    getHttpServer(rbacClusters).awaitStarted();
  }


}
