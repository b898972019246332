// Stand-in for the broker of Confluent Server, written for this project: it shadows Apache's
// ZooKeeper-era class of this name, which Kafka 3.9's KRaft path does not use.
package kafka.server;

import io.confluent.http.server.KafkaHttpServer;
import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Exit;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.authorizer.Authorizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * One Apache Kafka KRaft node (a KafkaRaftServer: broker, plus controller when process.roles
 * says so). When the metadata server or http server listeners are set, it also hosts the MDS.
 */
public class KafkaServer {

  private static final Logger log = LoggerFactory.getLogger(KafkaServer.class);
  private static final String AUTHORIZER = "authorizer.class.name";

  static {
    // KafkaRaftServer's fatal fault handlers halt the JVM (e.g. when the controller cannot
    // configure its authorizer); in tests, log instead: startup() still throws the error.
    Exit.setHaltProcedure((code, message) -> log.error("Kafka asked to halt ({})", code));
  }

  private final KafkaRaftServer server;
  private final BrokerServer broker;
  private volatile RbacApiApplication app;
  private volatile KafkaHttpServerImpl httpServer;
  private volatile ConfluentAuditLogProvider auditLogProvider;

  /** The node of a formatted log dir; an io.confluent authorizer that is missing becomes RBAC. */
  public KafkaServer(Map<String, ?> props) {
    Map<String, Object> configs = new HashMap<>(props);
    String authorizer = String.valueOf(configs.getOrDefault(AUTHORIZER, "")).trim();
    if (authorizer.startsWith("io.confluent.") && !onClasspath(authorizer)) {
      configs.put(AUTHORIZER, "io.confluent.security.rbac.RbacAuthorizer");
    }
    server = new KafkaRaftServer(new KafkaConfig(configs, false), Time.SYSTEM);
    try {
      Field field = KafkaRaftServer.class.getDeclaredField("broker");
      field.setAccessible(true);
      // A controller-only node has no broker, so Option.get throws NoSuchElementException here,
      // unlike Apache's KafkaServer, which is always a broker.
      broker = ((Option<?>) field.get(server)).map(b -> (BrokerServer) b).get();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("KafkaRaftServer has no broker field", e);
    }
  }

  private static boolean onClasspath(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Starts the node, then the MDS if configured.
   * A failure shuts the node down and is rethrown as it came.
   */
  public void startup() {
    try {
      server.startup();
      startMetadataServer();
    } catch (Throwable t) {
      shutdown();
      throw t;
    }
  }

  private void startMetadataServer() {
    String mdsListeners = string("confluent.metadata.server.listeners");
    String listeners = mdsListeners.isEmpty() ? string("confluent.http.server.listeners")
        : mdsListeners;
    if (listeners.isEmpty()) {
      return;
    }
    kafka.cluster.EndPoint first = config().listeners().head();
    String host = first.host() == null || first.host().isEmpty()
        || first.host().equals("0.0.0.0") ? "localhost" : first.host();
    // the MDS's own Kafka clients: "confluent.metadata." keys (not "server.") less the prefix
    Map<String, Object> clientConfigs = new HashMap<>();
    clientConfigs.put("bootstrap.servers", host + ":" + boundPort(first.listenerName()));
    config().originals().forEach((key, value) -> {
      if (key.startsWith("confluent.metadata.") && !key.startsWith("confluent.metadata.server.")) {
        clientConfigs.put(key.substring("confluent.metadata.".length()), value);
      }
    });
    auditLogProvider = new ConfluentAuditLogProvider(config().originals(), clientConfigs);
    auditLogProvider.start();
    app = RbacApiApplication.forBroker(config().originals(), clusterId(), config().nodeId(),
        clientConfigs, authorizer().isDefined() ? authorizer().get() : null);
    app.setAuditLogProvider(auditLogProvider);
    config().dynamicConfig().addReconfigurable(app);
    httpServer = new KafkaHttpServerImpl(List.of(app),
        new KafkaHttpServerConfig(Map.of(KafkaHttpServerConfig.LISTENERS_CONFIG, listeners)));
    httpServer.start();
    String advertised = string("confluent.metadata.server.advertised.listeners");
    app.startStore(advertised.isEmpty() ? "http://localhost:" + httpServer.getPrimaryPort()
        : advertised.split(",")[0].trim());
  }

  private String string(String key) {
    Object value = config().originals().get(key);
    return value == null ? "" : value.toString().trim();
  }

  /** Stops the MDS, the broker and the controller; safe to call more than once. */
  public synchronized void shutdown() {
    if (httpServer != null) {
      httpServer.stop();
      httpServer = null;
    }
    if (app != null) {
      config().dynamicConfig().removeReconfigurable(app);
      app.close();
      app = null;
    }
    if (auditLogProvider != null) {
      auditLogProvider.close();
    }
    server.shutdown();
  }

  public void awaitShutdown() {
    server.awaitShutdown();
  }

  public KafkaConfig config() {
    return broker.config();
  }

  public String clusterId() {
    return broker.clusterId();
  }

  public int boundPort(ListenerName listenerName) {
    return broker.boundPort(listenerName);
  }

  /** The broker's own authorizer. */
  public Option<Authorizer> authorizer() {
    return broker.authorizer();
  }

  public Option<KafkaHttpServer> httpServer() {
    return Option.apply(httpServer);
  }

  /** The audit log of the MDS's decisions, null on a broker without an MDS. */
  public ConfluentAuditLogProvider auditLogProvider() {
    return auditLogProvider;
  }
}
