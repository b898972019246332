/*
 * Tests RbacAuthorizer both as a direct decision engine and as a Kafka broker authorizer. The
 * direct tests build it from the default role policy and the shared AuthCache, add bindings with
 * cache.set, and ask about one action through decide. The broker tests create it empty, give it
 * server info and request contexts built by proxy, and expect denials until configureMds supplies
 * the policy and the cache. The cache field is created once per test instance, so bindings set in
 * one test remain in it for later tests on the same instance.
 */
package io.confluent.security.rbac;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RbacAuthorizerTest {

  private static final KafkaPrincipal ALICE = new KafkaPrincipal("User", "alice");
  /**
   * These scopes form one path: organization o1, its environments a and b, cloud cluster c1 in a,
   * and Kafka cluster lkc-1 in c1. The tests use them to check how far a binding reaches.
   */
  private static final Scope ORG = new Scope.Builder("organization=o1").build();
  private static final Scope ENV_A = new Scope.Builder("organization=o1", "environment=a").build();
  private static final Scope ENV_B = new Scope.Builder("organization=o1", "environment=b").build();
  private static final Scope CLUSTER_A = new Scope.Builder("organization=o1", "environment=a",
      "cloud-cluster=c1").build();
  private static final Scope KAFKA_A = new Scope.Builder("organization=o1", "environment=a",
      "cloud-cluster=c1").withKafkaCluster("lkc-1").build();

  private final AuthCache cache = new AuthCache();

  /**
   * Authorizes ALICE for a single action and returns its only result.
   */
  private AuthorizeResult decide(RbacAuthorizer authorizer, Scope scope, String type, String name,
                                 String operation) {
    return authorizer.authorize(ALICE, "", Collections.singletonList(new Action(scope,
        new ResourceType(type), name, new Operation(operation)))).get(0);
  }

  @Test
  public void policiesApplyWithinTheirScopeOnlyAtTheAncestorAndBelowTheBinding() {
    RbacAuthorizer authorizer = new RbacAuthorizer(RbacRoles.loadDefaultPolicy(true), cache,
        Collections.emptySet());
    cache.set(ALICE, "EnvironmentAdmin", ENV_A, Collections.emptySet());
    // the environment policy reaches the environment and what is in it, not its sibling
    Assert.assertEquals(decide(authorizer, KAFKA_A, "Topic", "t", "Read"), AuthorizeResult.ALLOWED);
    Assert.assertEquals(decide(authorizer, ENV_B, "Environment", "environment=b", "AlterAccess"),
        AuthorizeResult.DENIED);
    // the organization policy applies at the organization itself only
    Assert.assertEquals(decide(authorizer, ORG, "Organization", "organization=o1", "Describe"),
        AuthorizeResult.ALLOWED);
    Assert.assertEquals(decide(authorizer, ORG, "Organization", "organization=o1", "AlterAccess"),
        AuthorizeResult.DENIED);

    // a cloud-cluster policy of a role bound at the organization reaches every cloud cluster
    cache.set(ALICE, "Operator", ORG, Collections.emptySet());
    // CLUSTER_A lies under ORG by way of environment a.
    Assert.assertEquals(decide(authorizer, CLUSTER_A, "StreamLineage", "x", "View"),
        AuthorizeResult.ALLOWED);
  }

  /**
   * Loads the default policy with false and makes admin a super user. alice's DeveloperRead
   * binding on K1 holds a literal orders pattern and a prefixed app- pattern, so orders and app-1
   * match and other matches neither. Write on orders is denied under the same pattern, and scope
   * K2 holds no binding.
   */
  @Test
  public void resourcePoliciesNeedAMatchingPattern() {
    RbacAuthorizer authorizer = new RbacAuthorizer(RbacRoles.loadDefaultPolicy(false), cache,
        Collections.singleton(new KafkaPrincipal("User", "admin")));
    Scope kafka = Scope.kafkaClusterScope("K1");
    cache.set(ALICE, "DeveloperRead", kafka, Arrays.asList(
        new ResourcePattern("Topic", "orders", PatternType.LITERAL),
        new ResourcePattern("Topic", "app-", PatternType.PREFIXED)));
    Assert.assertEquals(decide(authorizer, kafka, "Topic", "orders", "Read"), AuthorizeResult.ALLOWED);
    Assert.assertEquals(decide(authorizer, kafka, "Topic", "app-1", "Read"), AuthorizeResult.ALLOWED);
    Assert.assertEquals(decide(authorizer, kafka, "Topic", "other", "Read"), AuthorizeResult.DENIED);
    Assert.assertEquals(decide(authorizer, kafka, "Topic", "orders", "Write"), AuthorizeResult.DENIED);
    Assert.assertEquals(decide(authorizer, Scope.kafkaClusterScope("K2"), "Topic", "orders", "Read"),
        AuthorizeResult.DENIED);
    // admin has no binding but is a super user, so Alter on a topic with no pattern is still
    // allowed.
    List<AuthorizeResult> adminResults = authorizer.authorize(new KafkaPrincipal("User", "admin"), "",
        Collections.singletonList(new Action(kafka, new ResourceType("Topic"), "x",
            new Operation("Alter"))));
    Assert.assertEquals(adminResults.get(0), AuthorizeResult.ALLOWED);
  }

  /**
   * Implements an interface with a dynamic proxy built from name and value pairs. A call to a
   * method whose name appears at an even index returns the value after it, and any other call
   * returns null. Matching is by name only, so overloads share one value, and a method returning a
   * primitive would throw on the null.
   */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Object... methodsAndValues) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, method, args) -> {
          // Steps by two, so the array must hold whole pairs. In an odd-length array, a match on
          // the last name reads past the end.
          for (int i = 0; i < methodsAndValues.length; i += 2) {
            if (method.getName().equals(methodsAndValues[i])) {
              return methodsAndValues[i + 1];
            }
          }
          return null;
        });
  }

  /**
   * Configures a metadata listener on port 0 and starts the authorizer for cluster K1 with no
   * endpoints.
   */
  @Test
  public void aBrokerDecidesKafkaRequestsFromItsMetadataServer() {
    RbacAuthorizer authorizer = new RbacAuthorizer();
    authorizer.configure(Collections.singletonMap("confluent.metadata.server.listeners",
        "http://0.0.0.0:0"));
    // Only clusterResource and endpoints answer. K1 is the cluster the binding below is scoped to,
    // and that binding turns the tx-1 decision to ALLOWED.
    authorizer.start(proxy(AuthorizerServerInfo.class, "clusterResource",
        new ClusterResource("K1"), "endpoints", Collections.emptyList()));
    // The context answers only principal, so every request comes from alice.
    AuthorizableRequestContext context = proxy(AuthorizableRequestContext.class, "principal", ALICE);
    // Write on tx-1 and Describe on tx-2. In Kafka's Action, the trailing 1, true, true are the
    // resource reference count and whether to log allowed and denied results.
    List<org.apache.kafka.server.authorizer.Action> actions = Arrays.asList(
        new org.apache.kafka.server.authorizer.Action(AclOperation.WRITE,
            new org.apache.kafka.common.resource.ResourcePattern(
                org.apache.kafka.common.resource.ResourceType.TRANSACTIONAL_ID, "tx-1",
                PatternType.LITERAL), 1, true, true),
        new org.apache.kafka.server.authorizer.Action(AclOperation.DESCRIBE,
            new org.apache.kafka.common.resource.ResourcePattern(
                org.apache.kafka.common.resource.ResourceType.TRANSACTIONAL_ID, "tx-2",
                PatternType.LITERAL), 1, true, true));
    // Before configureMds there is no policy or cache to decide with, and both actions are denied.
    Assert.assertEquals(authorizer.authorize(context, actions),
        Arrays.asList(AuthorizationResult.DENIED, AuthorizationResult.DENIED));
    // From here on, decisions read this test's cache. DeveloperWrite on tx-1 allows only Write on
    // tx-1, since tx-2 has no pattern.
    authorizer.configureMds(RbacRoles.loadDefaultPolicy(false), cache);
    cache.set(ALICE, "DeveloperWrite", Scope.kafkaClusterScope("K1"), Collections.singletonList(
        new ResourcePattern("TransactionalId", "tx-1", PatternType.LITERAL)));
    Assert.assertEquals(authorizer.authorize(context, actions),
        Arrays.asList(AuthorizationResult.ALLOWED, AuthorizationResult.DENIED));
  }

  /**
   * authorizeByResourceType asks whether the principal may do the operation on some resource of
   * that type. alice's single topic pattern is enough for WRITE on TOPIC, while bob, with no
   * binding, is denied. Here only start and configureMds are called, with no configure.
   */
  @Test
  public void aBrokerAllowsAResourceTypeToHoldersOfOneOfItsResources() {
    RbacAuthorizer authorizer = new RbacAuthorizer();
    authorizer.start(proxy(AuthorizerServerInfo.class, "clusterResource",
        new ClusterResource("K1"), "endpoints", Collections.emptyList()));
    authorizer.configureMds(RbacRoles.loadDefaultPolicy(false), cache);
    cache.set(ALICE, "DeveloperWrite", Scope.kafkaClusterScope("K1"), Collections.singletonList(
        new ResourcePattern("Topic", "orders", PatternType.LITERAL)));
    Assert.assertEquals(authorizer.authorizeByResourceType(proxy(AuthorizableRequestContext.class,
        "principal", ALICE), AclOperation.WRITE, org.apache.kafka.common.resource.ResourceType.TOPIC),
        AuthorizationResult.ALLOWED);
    Assert.assertEquals(authorizer.authorizeByResourceType(proxy(AuthorizableRequestContext.class,
        "principal", new KafkaPrincipal("User", "bob")), AclOperation.WRITE,
        org.apache.kafka.common.resource.ResourceType.TOPIC), AuthorizationResult.DENIED);
  }

  /**
   * An empty listener list is refused with ConfigException. A real listener, even on port 0,
   * configures without error.
   */
  @Test
  public void aBrokerNeedsAMetadataServer() {
    RbacAuthorizer authorizer = new RbacAuthorizer();
    Assert.assertThrows(ConfigException.class, () -> authorizer.configure(
        Collections.singletonMap("confluent.metadata.server.listeners", "")));
    authorizer.configure(Collections.singletonMap("confluent.metadata.server.listeners",
        "http://0.0.0.0:0"));
  }
}
