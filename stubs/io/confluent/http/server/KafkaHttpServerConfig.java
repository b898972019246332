// Stand-in for KafkaHttpServerConfig of Confluent's Kafka HTTP server, written for this project.
package io.confluent.http.server;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** Configuration of {@link KafkaHttpServerImpl}; unknown keys are ignored. */
public class KafkaHttpServerConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";

  private static final ConfigDef CONFIG_DEF = new ConfigDef()
      .define(LISTENERS_CONFIG, Type.LIST, "http://0.0.0.0:8090", Importance.HIGH,
          "Comma-separated list of listener URLs, e.g. http://0.0.0.0:8090.");

  public KafkaHttpServerConfig(Map<String, ?> props) {
    super(CONFIG_DEF, props, false);
  }

  public List<String> listeners() {
    return getList(LISTENERS_CONFIG);
  }
}
