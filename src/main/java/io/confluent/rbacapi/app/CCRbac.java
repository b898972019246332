package io.confluent.rbacapi.app;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.DbAuthStore;
import io.confluent.security.rbac.RbacAuthorizer;
import io.confluent.security.rbac.RbacRoles;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The standalone cloud MDS: no Kafka, role bindings in PostgreSQL (DbAuthStore). main starts
 * its HTTP server and returns once it is up; the server's threads keep the JVM running.
 */
public class CCRbac {

  public static final String METADATA_CLUSTER_ID = "CCRbac";
  private static final Logger log = LoggerFactory.getLogger(CCRbac.class);

  /**
   * @param args args[0] is the properties file: unprefixed MDS keys and the
   *             "confluent.metadata.server.db." keys; api.flavor defaults to CC_V2_TRANSITIONAL
   */
  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
      props.load(in);
    }
    props.putIfAbsent(RbacApiAppConfig.API_FLAVOR_CONFIG, "CC_V2_TRANSITIONAL");
    RbacApiAppConfig config = new RbacApiAppConfig(props);

    DbAuthStore authStore = new DbAuthStore(config.originals());
    authStore.start();
    RbacAuthorizer authorizer = new RbacAuthorizer(RbacRoles.loadDefaultPolicy(config.isCloud()),
        authStore.authCache(),
        RbacAuthorizer.parsePrincipals(config.getString(RbacApiAppConfig.SUPER_USERS_CONFIG)));
    RbacApiApplication application = new RbacApiApplication(config, authorizer, authStore,
        RbacApiApplication.jwtProvider(config), RbacApiApplication.userStore(config),
        METADATA_CLUSTER_ID, noKafkaAdmin());

    KafkaHttpServerImpl server = new KafkaHttpServerImpl(
        Collections.singletonList(application),
        new KafkaHttpServerConfig(Collections.singletonMap(KafkaHttpServerConfig.LISTENERS_CONFIG,
            config.getList(RestConfig.LISTENERS_CONFIG))));
    server.start();
    server.awaitStarted();
    log.info("CCRbac is up on {}", config.getList(RestConfig.LISTENERS_CONFIG));
  }

  /**
   * The internal admin client. There is no Kafka here, so it refuses every call (the cluster
   * registry is then read-only) and closes quietly.
   */
  static ConfluentAdmin noKafkaAdmin() {
    return (ConfluentAdmin) Proxy.newProxyInstance(ConfluentAdmin.class.getClassLoader(),
        new Class<?>[] {ConfluentAdmin.class}, (proxy, method, methodArgs) -> {
          switch (method.getName()) {
            case "close":
              return null;
            case "toString":
              return "CCRbac admin without Kafka";
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == methodArgs[0];
            default:
              throw new UnsupportedOperationException(
                  "CCRbac runs without Kafka: " + method.getName() + " is not available");
          }
        });
  }
}
