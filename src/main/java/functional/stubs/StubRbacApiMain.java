/*
 * Starts a standalone stub RBAC API server on port 8090 using the default stub parameters, with
 * one application created as leader, then blocks until the server stops. Any exception during
 * setup or while running prints its message and exits with status 1.
 */
package functional.stubs;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rest.RestConfig;

import java.util.Collections;
import java.util.Map;

public class StubRbacApiMain {

  public static void main(String[] args) {
    try {
      Map<String, String> params = StubApplicationUtil.getDefaultParams();
      params.put(RestConfig.LISTENERS_CONFIG, "http://0.0.0.0:8090");
      // Only the first argument is examined, and only the exact string --dataplaneOnly changes
      // anything; other arguments are ignored.
      if (args.length > 0) {
        String cmdParam = args[0];
        if (cmdParam.equals("--dataplaneOnly")) {
          // Use the dataplane-only API flavor
          params.put("api.flavor", "CC_V2_DP");
        }
      }
      RbacApiAppConfig config = StubApplicationUtil.createStubConfig(params);
      // Start application
      KafkaHttpServerImpl kafkaHttpServer = new KafkaHttpServerImpl(
          Collections.singletonList(
              StubApplicationUtil.createStub(config.originalsStrings(), LeaderConfig.I_AM_LEADER)
          ),
          new KafkaHttpServerConfig(config.originalsStrings())
      );
      kafkaHttpServer.start();
      // The hints below are printed only after startup completes, and awaitStopped keeps main
      // alive while the server runs.
      kafkaHttpServer.awaitStarted();
      System.out.println("\nStub Api Server started, listening for requests...\n");
      System.out.println("curl http://localhost:8090/security/1.0/metadataClusterId\n");
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/index.html");
      kafkaHttpServer.awaitStopped();
    } catch (Exception e) {
      System.out.println("Stub Api Server died unexpectedly:");
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }
}
