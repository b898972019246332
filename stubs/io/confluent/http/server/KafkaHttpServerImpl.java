// Stand-in for KafkaHttpServerImpl of Confluent's Kafka HTTP server, written for this project.
package io.confluent.http.server;

import io.confluent.rest.Application;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

/** One Jetty server hosting the given applications on the configured http listeners. */
public class KafkaHttpServerImpl implements KafkaHttpServer {

  private final List<Application<?>> applications;
  private final Server server;
  private final CountDownLatch startAttempted = new CountDownLatch(1);
  private volatile Exception startFailure;

  public KafkaHttpServerImpl(List<? extends Application<?>> applications,
      KafkaHttpServerConfig config) {
    this.applications = new ArrayList<>(applications);
    this.server = new Server();
    for (String listener : config.listeners()) {
      URI uri = URI.create(listener.trim());
      if (!"http".equalsIgnoreCase(uri.getScheme())) {
        throw new IllegalArgumentException("Only http listeners are supported: " + listener);
      }
      ServerConnector connector = new ServerConnector(server);
      connector.setHost(uri.getHost());
      connector.setPort(Math.max(uri.getPort(), 0));
      server.addConnector(connector);
    }
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    for (Application<?> application : this.applications) {
      contexts.addHandler(application.createContextHandler());
    }
    server.setHandler(contexts);
    server.setErrorHandler(new Application.JsonErrorHandler());
  }

  @Override
  public void start() {
    try {
      server.start();
    } catch (Exception e) {
      startFailure = e;
      throw new IllegalStateException("Failed to start the HTTP server", e);
    } finally {
      startAttempted.countDown();
    }
  }

  @Override
  public void awaitStarted() throws InterruptedException {
    startAttempted.await();
    if (startFailure != null) {
      throw new IllegalStateException("The HTTP server failed to start", startFailure);
    }
  }

  @Override
  public void stop() {
    try {
      server.stop();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to stop the HTTP server", e);
    }
  }

  @Override
  public void awaitStopped() throws InterruptedException {
    server.join();
  }

  /** The local port bound by the first listener. */
  public int getPrimaryPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public List<Application<?>> applications() {
    return applications;
  }
}
