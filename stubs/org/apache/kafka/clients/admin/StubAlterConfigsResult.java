// Stand-in for Confluent's StubAlterConfigsResult (Confluent's kafka-clients), written for this project.
package org.apache.kafka.clients.admin;

import java.util.Map;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;

/** An AlterConfigsResult built from given futures (its Kafka constructor is package-private). */
public class StubAlterConfigsResult extends AlterConfigsResult {

  public StubAlterConfigsResult(Map<ConfigResource, KafkaFuture<Void>> futures) {
    super(futures);
  }
}
