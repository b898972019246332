/*
 * Writes one JSON event per authorization decision to a Kafka topic. The constructor chooses the
 * client configs. start() then creates the topic and opens the producer, and only after that do
 * logAuthorization calls produce anything. Calls made before start, or while the logger is
 * disabled, return without writing. The producer field is volatile and is read once per call, so
 * logging threads see the producer only after start() has set it.
 */
package io.confluent.security.audit.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.utils.JsonMapper;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The audit log of a broker: when confluent.security.event.logger.enable is on (the default),
 * authorization decisions are written as JSON events to the topic confluent-audit-log-events of
 * the cluster of confluent.security.event.logger.exporter.kafka.bootstrap.servers (no security
 * settings), or of the broker's own cluster with the client configs given.
 */
public class ConfluentAuditLogProvider {

  public static final String TOPIC = "confluent-audit-log-events";
  public static final String ENABLE_CONFIG = "confluent.security.event.logger.enable";
  public static final String BOOTSTRAP_CONFIG =
      "confluent.security.event.logger.exporter.kafka.bootstrap.servers";
  private static final Logger log = LoggerFactory.getLogger(ConfluentAuditLogProvider.class);

  private final ObjectMapper objectMapper = JsonMapper.objectMapper();
  private final boolean enabled;
  private final Map<String, ?> clientConfigs;
  private volatile KafkaProducer<String, String> producer;

  public ConfluentAuditLogProvider(Map<String, ?> brokerConfigs, Map<String, ?> clientConfigs) {
    Object enable = brokerConfigs.get(ENABLE_CONFIG);
    Object bootstrap = brokerConfigs.get(BOOTSTRAP_CONFIG);
    // A missing setting enables the logger. Otherwise only a case-insensitive "true" enables it,
    // so a value such as "yes" disables it.
    this.enabled = enable == null || Boolean.parseBoolean(enable.toString());
    // A non-empty bootstrap setting replaces every given client config with that single entry. An
    // empty string is treated the same as a missing one.
    this.clientConfigs = bootstrap == null || bootstrap.toString().isEmpty()
        ? clientConfigs : Collections.singletonMap("bootstrap.servers", bootstrap.toString());
  }

  /**
   * Creates the audit topic if it is missing and opens the producer.
   */
  public void start() {
    // When disabled, no topic or producer is created, and isEventLoggerReady still reports true.
    if (!enabled) {
      return;
    }
    Properties props = new Properties();
    props.putAll(clientConfigs);
    try (Admin admin = Admin.create(props)) {
      // Blocks until the topic, with one partition and replication factor 1, has been created.
      admin.createTopics(Collections.singleton(new NewTopic(TOPIC, 1, (short) 1))).all().get();
    } catch (ExecutionException e) {
      // An existing topic is expected when start runs again or another broker created the topic
      // first, so only other causes fail start.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw new IllegalStateException("The audit log topic could not be created", e);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
    // The producer is assigned only after topic creation succeeded, so isEventLoggerReady turns
    // true only when a send can reach an existing topic.
    producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
  }

  public boolean isEventLoggerReady() {
    return !enabled || producer != null;
  }

  /**
   * Writes one event per action with its decision and the request's id.
   */
  public void logAuthorization(String requestId, KafkaPrincipal principal, List<Action> actions,
                               List<AuthorizeResult> results) {
    // Copies the volatile field once, so the null check and every send in this call use the same
    // producer.
    KafkaProducer<String, String> eventProducer = producer;
    if (eventProducer == null) {
      return;
    }
    // results.get(i) pairs each action with the result at the same index, so results must hold at
    // least as many entries as actions.
    for (int i = 0; i < actions.size(); i++) {
      Action action = actions.get(i);
      ObjectNode event = objectMapper.createObjectNode();
      event.put("id", UUID.randomUUID().toString());
      event.put("type", "io.confluent.kafka.server/authorization");
      event.put("time", Instant.now().toString());
      ObjectNode data = event.putObject("data");
      data.putObject("requestMetadata").put("requestId", requestId);
      data.putObject("authenticationInfo").put("principal", principal.toString());
      ObjectNode authorization = data.putObject("authorizationInfo");
      // granted is true only for ALLOWED, and any other result is logged as not granted.
      authorization.put("granted", results.get(i) == AuthorizeResult.ALLOWED);
      authorization.put("operation", action.operation().name());
      authorization.put("resourceType", action.resourceType().name());
      authorization.put("resourceName", action.resourceName());
      authorization.set("scope", objectMapper.valueToTree(action.scope()));
      // The send is asynchronous and the record is keyed by requestId. A failed write is only
      // logged and never reaches the caller.
      eventProducer.send(new ProducerRecord<>(TOPIC, requestId, event.toString()), (m, e) -> {
        if (e != null) {
          log.warn("An audit event could not be written", e);
        }
      });
    }
  }

  public void close() {
    if (producer != null) {
      producer.close();
    }
  }
}
