/*
 * Outcome of authorizing one action: allowed or denied.
 */
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
