// Stand-in for the KafkaHttpServer interface of Confluent's Kafka HTTP server, written for this
// project.
package io.confluent.http.server;

/** An HTTP server hosting REST applications. */
public interface KafkaHttpServer {

  void start();

  void awaitStarted() throws InterruptedException;

  void stop();

  void awaitStopped() throws InterruptedException;
}
