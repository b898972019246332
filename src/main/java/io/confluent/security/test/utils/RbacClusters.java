package io.confluent.security.test.utils;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;

/**
 * A metadata cluster for tests: embedded KRaft brokers, each hosting an MDS.
 */
public class RbacClusters {

  /** What the metadata brokers are configured with. */
  public static class Config {
    private final Map<String, String> overrides = new LinkedHashMap<>();
    private String brokerUser = "kafka";
    private int metadataBrokers = 1;

    /**
     * The broker's super user; the other users need no Kafka credentials on PLAINTEXT listeners.
     */
    public Config users(String brokerUser, List<String> otherUsers) {
      this.brokerUser = brokerUser;
      return this;
    }

    public Config overrideMetadataBrokerConfig(String name, String value) {
      overrides.put(name, value);
      return this;
    }

    public Config metadataBrokers(int count) {
      this.metadataBrokers = count;
      return this;
    }

    /**
     * PLAINTEXT listeners (clients are ANONYMOUS), the RBAC authorizer, an MDS on any port,
     * then the overrides.
     */
    Properties brokerConfig() {
      Properties props = new Properties();
      props.put("authorizer.class.name", "io.confluent.security.rbac.RbacAuthorizer");
      props.put("super.users", "User:" + brokerUser + ";User:ANONYMOUS");
      props.put("confluent.metadata.server.listeners", "http://0.0.0.0:0");
      props.put("confluent.metadata.server.advertised.listeners", "");
      props.putAll(overrides);
      return props;
    }
  }

  private final Config config;
  public EmbeddedKafkaCluster metadataCluster;

  public RbacClusters(Config config) throws Exception {
    this(config, true);
  }

  public RbacClusters(Config config, boolean startNow) throws Exception {
    this.config = config;
    if (startNow) {
      startMetadataCluster(Duration.ofMinutes(3));
    }
  }

  /**
   * Starts the metadata cluster on a background task and waits for it. A start failure is
   * thrown as ExecutionException whose cause is the error, after the cluster is shut down.
   */
  public void startMetadataCluster(Duration timeout) throws Exception {
    EmbeddedKafkaCluster cluster = new EmbeddedKafkaCluster();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<?> started = executor.submit(() -> {
      cluster.startQuorum();
      cluster.startBrokers(config.metadataBrokers, config.brokerConfig());
      return null;
    });
    try {
      started.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
      metadataCluster = cluster;
    } catch (Exception e) {
      started.cancel(true);
      cluster.shutdown();
      throw e;
    } finally {
      executor.shutdown();
    }
  }

  public String metadataClusterId() {
    return metadataCluster.brokers().get(0).clusterId();
  }

  /** Clients of the metadata cluster; PLAINTEXT clients are ANONYMOUS, whatever the user. */
  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return new KafkaTestUtils.ClientBuilder(metadataCluster.bootstrapServers());
  }

  /**
   * Binds the role through the writer node's store and waits until every node sees it.
   */
  public void assignRole(String principalType, String userName, String roleName, Scope scope,
                         Set<ResourcePattern> resources) {
    KafkaPrincipal principal = new KafkaPrincipal(principalType, userName);
    List<AuthStore> stores = metadataCluster.brokers().stream()
        .map(RbacClusters::application)
        .map(RbacApiApplication::authStore)
        .collect(Collectors.toList());
    stores.stream().filter(AuthStore::isWriter).findFirst().orElse(stores.get(0))
        .addRoleBinding(principal, roleName, scope, resources);
    Awaitility.await().atMost(30, TimeUnit.SECONDS).until(() -> stores.stream().allMatch(store -> {
      RoleBinding binding = store.authCache().roleBinding(principal, roleName, scope);
      return binding != null && binding.resources().containsAll(resources);
    }));
  }

  private static RbacApiApplication application(KafkaServer broker) {
    return ((KafkaHttpServerImpl) broker.httpServer().get()).applications().stream()
        .filter(app -> app instanceof RbacApiApplication)
        .map(app -> (RbacApiApplication) app)
        .findFirst().get();
  }

  public void shutdown() {
    if (metadataCluster != null) {
      metadataCluster.shutdown();
      metadataCluster = null;
    }
  }
}
