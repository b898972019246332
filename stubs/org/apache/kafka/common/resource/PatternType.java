// Stand-in for Confluent's kafka-clients PatternType: Apache's constants and codes, plus
// CONFLUENT_ALL_TENANT_LITERAL. It shadows the class of the Apache jar on the classpath.
package org.apache.kafka.common.resource;

import java.util.Locale;

public enum PatternType {
  UNKNOWN((byte) 0),
  ANY((byte) 1),
  MATCH((byte) 2),
  LITERAL((byte) 3),
  PREFIXED((byte) 4),
  CONFLUENT_ALL_TENANT_LITERAL((byte) 5);

  private final byte code;

  PatternType(byte code) {
    this.code = code;
  }

  public byte code() {
    return code;
  }

  public boolean isUnknown() {
    return this == UNKNOWN;
  }

  public boolean isSpecific() {
    return this != UNKNOWN && this != ANY && this != MATCH;
  }

  public static PatternType fromCode(byte code) {
    for (PatternType type : values()) {
      if (type.code == code) {
        return type;
      }
    }
    return UNKNOWN;
  }

  public static PatternType fromString(String name) {
    try {
      return valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return UNKNOWN;
    }
  }
}
