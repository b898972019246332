// Stand-in for EmbeddedKafkaCluster of Confluent's Kafka test utilities, written for this project.
package io.confluent.kafka.test.cluster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;
import kafka.tools.StorageTool;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Utils;

/**
 * KRaft brokers in this JVM: node 0 is broker and controller, further nodes are brokers of its
 * quorum. Listeners EXTERNAL (first), INTERNAL and, on node 0, CONTROLLER, all PLAINTEXT.
 */
public class EmbeddedKafkaCluster {

  /** A SCRAM credential formatted into the metadata log, as StorageTool's --add-scram takes it. */
  public static final String SCRAM_CONFIG = "embedded.kafka.add.scram";

  private final List<KafkaServer> brokers = new ArrayList<>();
  private final List<File> dirs = new ArrayList<>();
  private String clusterId;
  private int controllerPort;

  /** Chooses the cluster id and the controller port; the controller starts with node 0. */
  public void startQuorum() {
    clusterId = Uuid.randomUuid().toString();
    try (ServerSocket socket = new ServerSocket(0)) {
      controllerPort = socket.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException("No free port for the controller", e);
    }
  }

  /** Formats and starts count more nodes; a failure leaves the nodes started before it. */
  public void startBrokers(int count, Properties overrides) {
    if (clusterId == null) {
      startQuorum();
    }
    for (int i = 0; i < count; i++) {
      int id = brokers.size();
      Map<String, Object> props = brokerProps(id, overrides);
      format(props);
      KafkaServer broker = new KafkaServer(props);
      broker.startup();
      brokers.add(broker);
    }
  }

  private Map<String, Object> brokerProps(int id, Properties overrides) {
    Map<String, Object> props = new HashMap<>();
    props.put("node.id", id);
    props.put("broker.id", id);
    props.put("process.roles", id == 0 ? "broker,controller" : "broker");
    props.put("controller.quorum.voters", "0@localhost:" + controllerPort);
    props.put("controller.listener.names", "CONTROLLER");
    props.put("listener.security.protocol.map",
        "EXTERNAL:PLAINTEXT,INTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT");
    props.put("inter.broker.listener.name", "INTERNAL");
    props.put("offsets.topic.replication.factor", "1");
    props.put("offsets.topic.num.partitions", "1");
    props.put("transaction.state.log.replication.factor", "1");
    props.put("transaction.state.log.min.isr", "1");
    props.put("group.initial.rebalance.delay.ms", "0");
    overrides.stringPropertyNames().forEach(key -> props.put(key, overrides.getProperty(key)));
    String listeners = overrides.getProperty("listeners",
        "EXTERNAL://localhost:0,INTERNAL://localhost:0");
    props.put("listeners", id == 0
        ? listeners + ",CONTROLLER://localhost:" + controllerPort : listeners);
    try {
      File dir = Files.createTempDirectory("kafka-" + id + "-").toFile();
      dirs.add(dir);
      props.put("log.dirs", dir.getAbsolutePath());
    } catch (IOException e) {
      throw new IllegalStateException("No temp dir for the log", e);
    }
    return props;
  }

  private void format(Map<String, Object> props) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      File file = File.createTempFile("kafka-format-", ".properties");
      file.deleteOnExit();
      Properties properties = new Properties();
      props.forEach((key, value) -> properties.setProperty(key, value.toString()));
      try (OutputStream stream = new FileOutputStream(file)) {
        properties.store(stream, null);
      }
      List<String> args = new ArrayList<>(List.of("format", "-t", clusterId, "-c",
          file.getAbsolutePath()));
      if (props.containsKey(SCRAM_CONFIG)) {
        args.addAll(List.of("--add-scram", props.get(SCRAM_CONFIG).toString()));
      }
      int code = StorageTool.execute(args.toArray(new String[0]), new PrintStream(out, true));
      if (code != 0) {
        throw new IllegalStateException("Formatting failed: " + out);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Formatting failed: " + out, e);
    }
  }

  public List<KafkaServer> brokers() {
    return brokers;
  }

  /** The first listener of every broker, as host:port. */
  public String bootstrapServers() {
    return brokers.stream()
        .map(broker -> "localhost:" + broker.boundPort(
            broker.config().listeners().head().listenerName()))
        .collect(Collectors.joining(","));
  }

  /** Stops the brokers, the controller node last, and deletes their log dirs. */
  public void shutdown() {
    for (int i = brokers.size() - 1; i >= 0; i--) {
      brokers.get(i).shutdown();
    }
    brokers.clear();
    for (File dir : dirs) {
      try {
        Utils.delete(dir);
      } catch (IOException e) {
        // a temp dir left behind
      }
    }
    dirs.clear();
  }
}
