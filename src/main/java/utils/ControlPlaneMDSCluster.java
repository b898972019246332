package utils;

import io.confluent.security.test.utils.RbacClusters;

/**
 * The cloud control plane's metadata cluster: brokers hosting a cloud MDS whose role bindings
 * are kept in PostgreSQL (see KafkaConfigTool.applyCloudDbConfig). It starts at once.
 */
public class ControlPlaneMDSCluster extends RbacClusters {

  public ControlPlaneMDSCluster(RbacClusters.Config config) throws Exception {
    super(config);
  }
}
