package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides whether a principal may perform each of a list of actions.
 */
public interface Authorizer {

  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);
}
