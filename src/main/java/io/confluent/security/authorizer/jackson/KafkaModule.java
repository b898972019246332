/*
 * Registers a serializer and a deserializer so that a KafkaPrincipal round-trips as one JSON
 * string, such as "User:alice".
 */
package io.confluent.security.authorizer.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Jackson support for Kafka types: a KafkaPrincipal is written as "type:name".
 */
public class KafkaModule extends SimpleModule {

  public KafkaModule() {
    super("KafkaModule");
    addSerializer(KafkaPrincipal.class, new JsonSerializer<KafkaPrincipal>() {
      @Override
      public void serialize(KafkaPrincipal principal, JsonGenerator gen,
                            SerializerProvider serializers) throws IOException {
        // KafkaPrincipal.toString gives the type and the name joined by a colon.
        gen.writeString(principal.toString());
      }
    });
    addDeserializer(KafkaPrincipal.class, new JsonDeserializer<KafkaPrincipal>() {
      @Override
      public KafkaPrincipal deserialize(JsonParser p, DeserializationContext ctxt)
          throws IOException {
        // SecurityUtils.parseKafkaPrincipal splits at the first colon into type and name and
        // rejects a value without one, so it reads back what the serializer writes.
        return SecurityUtils.parseKafkaPrincipal(p.getValueAsString());
      }
    });
  }
}
