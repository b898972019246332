/*
 * Builds an RBAC API application for tests and serves it on a Kafka HTTP server. getDefaultParams
 * gives the base settings, and createStub turns a settings map into the config, an in-memory auth
 * store, an authorizer, a password login handler and a proxy admin client. createStubServer wraps
 * one such stub, always as leader, and startStubServer and tearDownStubServer start or stop that
 * server and block until the change is done. The admin client and the application depend on each
 * other, so createStub builds the application first and only then hands it to the admin's lambda.
 */
package functional.stubs;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.InMemoryAuthStore;
import io.confluent.security.rbac.RbacAuthorizer;
import io.confluent.security.rbac.RbacRoles;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.StubAlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Builds the stub RBAC API server: the MDS with an in-memory store, on its own HTTP server.
 */
public class StubApplicationUtil {

  /**
   * A cluster registry as a JSON list of four named clusters: a Kafka cluster, plus Connect, ksql
   * and Schema Registry clusters whose scopes each repeat the same kafka-cluster id and add their
   * own cluster type and id. Each entry has one host and a protocol spelled as a Protocol constant
   * name, such as SASL_PLAINTEXT or HTTP.
   */
  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB = "[{"
      + "\"clusterName\":\"theMdsKafkaCluster\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\"}},"
      + "\"hosts\":[{\"host\":\"10.5.5.5\",\"port\":9092}],\"protocol\":\"SASL_PLAINTEXT\"},{"
      + "\"clusterName\":\"theMdsConnectCluster\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\","
      + "\"connect-cluster\":\"connect-1\"}},"
      + "\"hosts\":[{\"host\":\"10.5.5.6\",\"port\":8083}],\"protocol\":\"HTTP\"},{"
      + "\"clusterName\":\"theMdsKsqlCluster\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\","
      + "\"ksql-cluster\":\"ksql-1\"}},"
      + "\"hosts\":[{\"host\":\"10.5.5.7\",\"port\":8088}],\"protocol\":\"HTTP\"},{"
      + "\"clusterName\":\"theMdsSchemaRegistryCluster\","
      + "\"scope\":{\"clusters\":{\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\","
      + "\"schema-registry-cluster\":\"schema-registry-1\"}},"
      + "\"hosts\":[{\"host\":\"10.5.5.8\",\"port\":8081}],\"protocol\":\"HTTP\"}]";

  /**
   * Port 0 in the listener asks the system for any free port, and authentication NONE lets tests
   * call without credentials. A mutable HashMap is returned so callers can add keys such as
   * stub.validusers before building.
   */
  public static Map<String, String> getDefaultParams() {
    Map<String, String> params = new HashMap<>();
    params.put(RestConfig.LISTENERS_CONFIG, "http://0.0.0.0:0");
    params.put(RestConfig.AUTHENTICATION_METHOD_CONFIG, RestConfig.AUTHENTICATION_METHOD_NONE);
    params.put(RbacApiAppConfig.API_FLAVOR_CONFIG, "CP");
    return params;
  }

  /**
   * The map is checked against the config definition, so an api.flavor outside the allowed list
   * fails here.
   */
  public static RbacApiAppConfig createStubConfig(Map<String, String> params) {
    return new RbacApiAppConfig(params);
  }

  /**
   * The stub application: an in-memory store (a follower when leaderConfig says so), the
   * users of stub.validusers and stub.invalidusers with their names as passwords, and an
   * admin client whose cluster registry changes reach the application's reconfigure.
   */
  public static StubRbacApiApplication createStub(Map<String, String> originals,
                                                  LeaderConfig leaderConfig) {
    // The store gets no leader URL when this node is the leader, and the leader's URL otherwise.
    RbacApiAppConfig config = createStubConfig(originals);
    InMemoryAuthStore authStore =
        new InMemoryAuthStore(leaderConfig.isLeader() ? null : leaderConfig.getLeaderUrl());
    // The policy follows the flavor (cloud or not), and super.users defaults to empty, which gives
    // no super users.
    RbacAuthorizer authorizer = new RbacAuthorizer(RbacRoles.loadDefaultPolicy(config.isCloud()),
        authStore.authCache(), RbacAuthorizer.parsePrincipals(
            config.getString(RbacApiAppConfig.SUPER_USERS_CONFIG)));
    // A missing key gives an empty list, so a stub may have no users at all.
    List<String> validUsers = users(originals.get("stub.validusers"));
    List<String> invalidUsers = users(originals.get("stub.invalidusers"));
    // Each password equals the user name, so "alice" logs in with "alice". A name in both lists is
    // put twice with the same value and keeps its first position.
    Map<String, String> passwords = new LinkedHashMap<>();
    for (String user : validUsers) {
      passwords.put(user, user);
    }
    for (String user : invalidUsers) {
      passwords.put(user, user);
    }
    // The lambda is created without a target because the application needs the admin in its
    // constructor.
    IncrementalAlterConfigsLambda lambda = new IncrementalAlterConfigsLambda();
    StubRbacApiApplication application = new StubRbacApiApplication(config, authorizer,
        authStore, RbacApiApplication.jwtProvider(config), MdsLoginService.passwordCallbackHandler(passwords),
        stubAdmin(lambda), validUsers, invalidUsers);
    // Closes the loop: from here on, incrementalAlterConfigs calls on the stub admin can reach
    // this application.
    lambda.setReconfigurable(application);
    return application;
  }

  public static KafkaHttpServerImpl createStubServer() {
    return createStubServer(getDefaultParams());
  }

  /**
   * The same params map configures both the application and the HTTP server, so listeners set here
   * apply to both.
   */
  public static KafkaHttpServerImpl createStubServer(Map<String, String> params) {
    return new KafkaHttpServerImpl(
        Collections.singletonList(createStub(params, LeaderConfig.I_AM_LEADER)),
        new KafkaHttpServerConfig(params));
  }

  /**
   * awaitStarted makes the call return only once the server runs; an interrupt while waiting
   * propagates.
   */
  public static void startStubServer(KafkaHttpServerImpl server) throws InterruptedException {
    server.start();
    server.awaitStarted();
  }

  public static void tearDownStubServer(KafkaHttpServerImpl server) throws InterruptedException {
    server.stop();
    server.awaitStopped();
  }

  /**
   * Null, empty or blank input gives an empty list; otherwise the value is split on commas and
   * trimmed, so " a, b ," gives [a, b], because split drops trailing empty parts. An empty part
   * inside the value, as in "a,,b", stays as an empty name.
   */
  private static List<String> users(String value) {
    if (value == null || value.trim().isEmpty()) {
      return new ArrayList<>();
    }
    return Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
  }

  /**
   * An admin client whose incrementalAlterConfigs goes through the lambda to a broker that
   * accepts every change at once; it does nothing else.
   */
  @SuppressWarnings("unchecked")
  private static ConfluentAdmin stubAdmin(IncrementalAlterConfigsLambda lambda) {
    // The inner broker answers each resource key in args[0] with an already completed future, so
    // an empty change map gives a result with no futures.
    ConfluentAdmin broker = admin(args -> {
      Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>();
      for (ConfigResource resource
          : ((Map<ConfigResource, Collection<AlterConfigOp>>) args[0]).keySet()) {
        futures.put(resource, KafkaFuture.completedFuture(null));
      }
      return new StubAlterConfigsResult(futures);
    });
    // The outer admin covers both incrementalAlterConfigs overloads: with only the change map,
    // args has one element and default options are supplied.
    return admin(args -> lambda.incrementalAlterConfigs(broker,
        (Map<ConfigResource, Collection<AlterConfigOp>>) args[0],
        args.length > 1 ? (AlterConfigsOptions) args[1] : new AlterConfigsOptions()));
  }

  /**
   * Proxy handler: only incrementalAlterConfigs and close are answered, and close does nothing.
   * Every other method, including toString, equals and hashCode, throws
   * UnsupportedOperationException with the method name.
   */
  private static ConfluentAdmin admin(Function<Object[], Object> alterConfigs) {
    return (ConfluentAdmin) Proxy.newProxyInstance(ConfluentAdmin.class.getClassLoader(),
        new Class<?>[] {ConfluentAdmin.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "incrementalAlterConfigs":
              return alterConfigs.apply(args);
            case "close":
              return null;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }
}
