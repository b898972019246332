/*
 * Uses the store topic as a log that every node replays into its own AuthCache through a
 * background reader thread. The reader publishes the offset it has applied up to in position.
 * start() decides whether this node is the writer, opens the producer and consumer, and waits
 * until position reaches the topic's end. Each write sends one record keyed by principal, role and
 * scope, then waits until the reader has applied that record. Because of this wait, a later
 * synchronized add or remove computes its new resources from a cache that already holds the
 * previous write.
 */
package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.utils.JsonMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the role bindings in a compacted topic of the metadata cluster, shared by its MDS
 * nodes. Each node reads the topic into its AuthCache; the node of the lowest broker id is
 * the writer and publishes its URL in the topic, so that the others can forward writes to it.
 */
public class KafkaAuthStore implements AuthStore {

  public static final String TOPIC = "_confluent-metadata-auth";
  private static final String WRITER_KEY = "writer";
  private static final Logger log = LoggerFactory.getLogger(KafkaAuthStore.class);
  /**
   * Bounds each send, each wait for the reader to catch up, and the wait for the writer's URL.
   */
  private static final long TIMEOUT_MS = 60_000L;

  private final AuthCache authCache = new AuthCache();
  private final ObjectMapper objectMapper = JsonMapper.objectMapper();
  private final Map<String, ?> clientConfigs;
  private final int brokerId;
  private final TopicPartition partition = new TopicPartition(TOPIC, 0);
  private KafkaProducer<String, String> producer;
  private Thread reader;
  private volatile boolean running;
  /**
   * The offset of the next record the reader will fetch. It is set only after the records before
   * it have been applied, so position > n means the record at offset n is in the cache.
   */
  private volatile long position;
  private volatile boolean writer;
  private volatile String writerUrl;

  /** clientConfigs: bootstrap.servers and the security settings of its Kafka clients. */
  public KafkaAuthStore(Map<String, ?> clientConfigs, int brokerId) {
    this.clientConfigs = clientConfigs;
    this.brokerId = brokerId;
  }

  /**
   * Creates the topic if needed, starts reading it and returns once this node has read it
   * to its end and knows the writer.
   */
  public void start(String ownUrl) {
    try (Admin admin = Admin.create(new HashMap<>(clientConfigs))) {
      try {
        admin.createTopics(Collections.singleton(new NewTopic(TOPIC, 1, (short) 1)
            .configs(Collections.singletonMap("cleanup.policy", "compact")))).all().get();
      } catch (ExecutionException e) {
        if (!(e.getCause() instanceof TopicExistsException)) {
          throw e;
        }
      }
      // The lowest broker id in the cluster decides the writer. If the cluster reports no nodes,
      // the default of brokerId makes this node the writer.
      int lowestId = admin.describeCluster().nodes().get().stream()
          .mapToInt(Node::id).min().orElse(brokerId);
      writer = lowestId == brokerId;
    } catch (Exception e) {
      throw new IllegalStateException("The MDS topic store could not start", e);
    }
    Properties producerProps = new Properties();
    producerProps.putAll(clientConfigs);
    producerProps.put("acks", "all");
    producer = new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer());
    Properties consumerProps = new Properties();
    consumerProps.putAll(clientConfigs);
    KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(consumerProps, new StringDeserializer(), new StringDeserializer());
    // Assigns the single partition and reads it from offset 0, so each node rebuilds its whole
    // cache from the compacted topic.
    consumer.assign(Collections.singleton(partition));
    consumer.seekToBeginning(Collections.singleton(partition));
    long end;
    try {
      // The end offset is taken before the reader starts, so start waits at least until everything
      // present now has been applied. If this call fails, the consumer is closed here because no
      // reader thread will own it.
      end = consumer.endOffsets(Collections.singleton(partition)).get(partition);
    } catch (RuntimeException e) {
      consumer.close();
      throw e;
    }
    running = true;
    // From here on the reader thread owns the consumer and closes it when it stops. A daemon
    // thread does not keep the JVM alive.
    reader = new Thread(() -> read(consumer), "mds-auth-store-reader");
    reader.setDaemon(true);
    reader.start();
    if (writer) {
      // The writer waits past its own URL record instead. That record was sent after the earlier
      // end offset, so waiting for it also covers every record before it.
      end = send(WRITER_KEY, ownUrl) + 1;
    }
    awaitPosition(end);
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    // A non-writer waits up to TIMEOUT_MS to read the writer's URL, polling every 10 ms. The loop
    // ends at the deadline whether or not a URL arrived.
    while (!writer && writerUrl == null && System.currentTimeMillis() < deadline) {
      sleep();
    }
  }

  private void read(KafkaConsumer<String, String> consumer) {
    try {
      while (running) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
          // Records are applied in offset order before position moves. This ordering is what lets
          // awaitPosition treat position as proof that a record has been applied.
          apply(record.key(), record.value());
        }
        position = consumer.position(partition);
      }
    } catch (Exception e) {
      // An exception after close has cleared running is expected during shutdown, so it is not
      // logged.
      if (running) {
        log.error("The MDS topic store stopped reading", e);
      }
    } finally {
      consumer.close();
    }
  }

  private void apply(String key, String value) throws IOException {
    // The writer record only updates writerUrl and never reaches the cache.
    if (WRITER_KEY.equals(key)) {
      writerUrl = value;
      return;
    }
    JsonNode node = objectMapper.readTree(key);
    // A null value is a tombstone. set then removes the binding, which matches write sending null
    // when updated reports the binding gone.
    List<ResourcePattern> resources = value == null ? null
        : objectMapper.readValue(value, new TypeReference<List<ResourcePattern>>() { });
    authCache.set(SecurityUtils.parseKafkaPrincipal(node.get("principal").asText()),
        node.get("role").asText(), objectMapper.treeToValue(node.get("scope"), Scope.class),
        resources);
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public synchronized void addRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                          Collection<ResourcePattern> resources) {
    // Sends the full resource set after the change, not just the delta. For example, a binding
    // holding {A} plus an add of {B} writes [A, B] under the same key, and compaction keeps only
    // the latest value per key.
    write(principal, role, scope, authCache.updated(principal, role, scope, resources, true));
  }

  @Override
  public synchronized void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                             Collection<ResourcePattern> resources) {
    write(principal, role, scope, authCache.updated(principal, role, scope, resources, false));
  }

  private void write(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    try {
      ObjectNode key = objectMapper.createObjectNode();
      key.put("principal", principal.toString());
      key.put("role", role);
      key.set("scope", objectMapper.valueToTree(scope));
      String value = resources == null ? null : objectMapper.writeValueAsString(resources);
      // Waits for offset + 1 so that the call returns only after the reader has applied this very
      // record to the cache.
      awaitPosition(send(objectMapper.writeValueAsString(key), value) + 1);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private long send(String key, String value) {
    try {
      // Writes to partition 0 explicitly, the only partition the reader consumes, and blocks for
      // the acknowledgement to learn the record's offset.
      return producer.send(new ProducerRecord<>(TOPIC, 0, key, value))
          .get(TIMEOUT_MS, TimeUnit.MILLISECONDS).offset();
    } catch (Exception e) {
      throw new IllegalStateException("The MDS topic store could not write", e);
    }
  }

  private void awaitPosition(long offset) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    // Polls every 10 ms. If the reader stops advancing, this throws after TIMEOUT_MS instead of
    // hanging.
    while (position < offset) {
      if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("The MDS topic store did not catch up");
      }
      sleep();
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(10L);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an unchecked failure of
      // the current wait.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean isWriter() {
    return writer;
  }

  @Override
  public String writerUrl() {
    // Always null on the writer, even after it has read back its own URL record.
    return writer ? null : writerUrl;
  }

  @Override
  public void close() {
    // Clearing running ends the reader loop after its current poll, which then closes the
    // consumer. Each wait for the reader thread and the producer is bounded to 5 seconds.
    running = false;
    if (reader != null) {
      try {
        reader.join(5_000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (producer != null) {
      producer.close(Duration.ofSeconds(5));
    }
  }
}
