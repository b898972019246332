// Stand-in for KafkaTestUtils of Confluent's Kafka test utilities, written for this project.
package io.confluent.kafka.test.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/** Kafka client helpers for tests. */
public class KafkaTestUtils {

  /** Builds clients of one cluster. */
  public static class ClientBuilder {

    private final String bootstrapServers;

    /** Clients of the PLAINTEXT listeners at bootstrapServers. */
    public ClientBuilder(String bootstrapServers) {
      this.bootstrapServers = bootstrapServers;
    }

    public AdminClient buildAdminClient() {
      Map<String, Object> props = new HashMap<>();
      props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
      return AdminClient.create(props);
    }

    /** A consumer of String records reading from the earliest offset. */
    public KafkaConsumer<String, String> buildConsumer(String groupId) {
      Map<String, Object> props = new HashMap<>();
      props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
      props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
      props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
      return new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    }
  }
}
