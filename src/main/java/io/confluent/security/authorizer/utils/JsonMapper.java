/*
 * Shares one ObjectMapper with Kafka principal support that ignores unknown JSON properties, so
 * records carrying extra fields still deserialize.
 */
package io.confluent.security.authorizer.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.jackson.KafkaModule;

public class JsonMapper {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(new KafkaModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public static ObjectMapper objectMapper() {
    return OBJECT_MAPPER;
  }
}
