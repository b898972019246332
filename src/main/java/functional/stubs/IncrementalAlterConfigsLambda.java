/*
 * Wraps an admin client's incrementalAlterConfigs for the cluster-wide broker resource. It
 * rewrites SET values, forwards the call to the delegate, and then changes or chains onto the
 * resulting future. Marker text inside SET values picks the behaviour. NetworkPartition or LostAck
 * swaps in a future this code never completes. NetworkPartition or ReconfigureThreadDied stops the
 * delayed reconfigure. Any "ReplaceMe" substring becomes "Bogus" before the delegate sees it. The
 * reconfigure, when it runs, happens on a timer thread after the delegate's future completes, and
 * it needs setReconfigurable to have been called.
 */
package functional.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.StubAlterConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;

// Used to test various unique failure scenarios.
public class IncrementalAlterConfigsLambda {
  /**
   * In Kafka, a BROKER resource with an empty name means the cluster-wide default config. The map
   * passed in must hold an entry under this key.
   */
  protected static final ConfigResource CLUSTER_RESOURCE =
      new ConfigResource(ConfigResource.Type.BROKER, "");

  private Reconfigurable reconfigurableApp;
  /**
   * The wait in milliseconds between the delegate's future completing and reconfigure() running.
   */
  private long reconfigurationDelayMs = 10L;
  private static final String NetworkPartition = "NetworkPartition";
  private static final String LostAck = "LostAck";
  private static final String ReconfigureThreadDied = "ReconfigureThreadDied";
  private static final String ReplaceMe = "ReplaceMe";
  private static final String ReplaceMeReplacedWith = "Bogus";

  public void setReconfigurable(Reconfigurable reconfigurableApp) {
    this.reconfigurableApp = reconfigurableApp;
  }

  public AlterConfigsResult incrementalAlterConfigs(ConfluentAdmin delegate, Map<ConfigResource, Collection<AlterConfigOp>> map, AlterConfigsOptions opts) {
    boolean isUnavailable = false;
    boolean futuresNeverReturn = false;
    boolean disableReconfiguration = false;
    Set<ConfigEntry> configEntries = new HashSet<>();
    List<AlterConfigOp> ops = new ArrayList<>(map.get(CLUSTER_RESOURCE).size());
    for (AlterConfigOp op : map.get(CLUSTER_RESOURCE)) {
      // Only SET ops are inspected and rewritten, and other op types pass through unchanged.
      if (op.opType() == AlterConfigOp.OpType.SET) {
        String value = op.configEntry().value();
        // The flags are ORed, so one marker in any op's value sets them for the whole call.
        isUnavailable = isUnavailable || value.contains(
            NetworkPartition);
        futuresNeverReturn = futuresNeverReturn || value.contains(
            LostAck);
        disableReconfiguration = disableReconfiguration || value.contains(
            ReconfigureThreadDied);
        // For example, the value "aReplaceMeb" is forwarded as "aBogusb"; the marker words
        // themselves are not removed.
        ConfigEntry configEntry = new ConfigEntry(op.configEntry().name(),
            value.replace(ReplaceMe, ReplaceMeReplacedWith)
        );
        configEntries.add(configEntry);
        ops.add(new AlterConfigOp(configEntry, AlterConfigOp.OpType.SET));
      } else {
        ops.add(op);
      }
    }
    // The caller's map is modified in place, so the delegate gets the rewritten ops.
    map.put(CLUSTER_RESOURCE, ops);

    AlterConfigsResult delegateResult = delegate.incrementalAlterConfigs(map, opts);
    // Copied so that the cluster entry can be replaced without touching the delegate's result.
    Map<ConfigResource, KafkaFuture<Void>> futures = new HashMap<>(delegateResult.values());
    if (isUnavailable || futuresNeverReturn) {
      // A fresh KafkaFutureImpl that nothing here completes, so a caller waiting on it blocks
      // until its own timeout.
      futures.put(CLUSTER_RESOURCE, new KafkaFutureImpl<>());
    }
    // The reconfigure is also chained when only LostAck is set, but it then sits on a future that
    // never completes here, so it does not run.
    if (!isUnavailable && reconfigurableApp != null && !disableReconfiguration) {
      Map<String, String> newConfigs = new HashMap<>();
      for (ConfigEntry configEntry : configEntries) {
        newConfigs.put(configEntry.name(), configEntry.value());
      }
      // thenApply runs only when the future completes normally, so a failed delegate call skips
      // the reconfigure.
      futures.get(CLUSTER_RESOURCE).thenApply(r -> {
        // Each successful call starts a new timer thread, which cancels itself after its single
        // run.
        Timer timer = new Timer("DynamicConfigUpdateBackgroundThread");
        TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            reconfigurableApp.reconfigure(newConfigs);
            timer.cancel();
          }
        };

        timer.schedule(timerTask, reconfigurationDelayMs);
        return null;
      });
    }
    return new StubAlterConfigsResult(futures);
  }

}
