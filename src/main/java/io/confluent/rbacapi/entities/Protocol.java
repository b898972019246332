/*
 * Transport protocols of a registry entry; JSON uses these exact names.
 */
package io.confluent.rbacapi.entities;

public enum Protocol {
  SASL_PLAINTEXT,
  SASL_SSL,
  PLAINTEXT,
  SSL,
  HTTP,
  HTTPS
}
