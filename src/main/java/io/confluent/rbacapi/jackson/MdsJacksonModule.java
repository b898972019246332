package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The Jackson module of the MDS entities. They are mapped by their own annotations, so it
 * adds no (de)serializers; server and clients register it beside KafkaModule.
 */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    super("MdsJacksonModule");
  }
}
