/*
 * Boots a local Kafka metadata cluster with MDS for an API flavor given on the command line. The
 * auth store is either topic-based (the default) or Postgres-backed. It starts an embedded LDAP
 * server with six users and builds an RbacClusters config through KafkaConfigTool. It then layers
 * MDS broker overrides on top, and in db mode adds Postgres settings. It prints connection details
 * before starting the cluster, then prints the metadata cluster id.
 */
package io.confluent.rbacapi.box;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogManager;

import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testcontainers.shaded.com.google.common.collect.ImmutableSet;

import utils.KafkaConfigTool;
import utils.PostgresDbTestBed;

// This class is to be used for local testing only.
// It can be useful to spin up a local MDS to test things against, or just check how the flavor
// settings behave locally
public class MdsInABox {

  static {
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }


  public static void main(String[] args) throws Exception {
    if(args.length < 1) {
      System.err.printf("Usage: MdsInABox <%s|%s|%s|%s|%s|%s> [topic|db]\n",
          "CP",
          "CC",
          "CP_TRANSITIONAL",
          "CC_V2",
          "CC_V2_TRANSITIONAL",
          "CC_V2_DP"
      );
      System.exit(1);
    }

    // Upper-casing makes the flavor argument case-insensitive, and the validator checks it before
    // LDAP or Kafka is started.
    String flavor = args[0].toUpperCase();
    RbacApiAppConfig.MDS_API_FLAVOR_VALIDATOR.ensureValid("flavor", flavor);

    // The auth store argument is read only when there are exactly two arguments; otherwise "topic"
    // is used, even with three or more.
    String authStoreType = args.length == 2 ? args[1].toLowerCase() : "topic";

    if (!ImmutableSet.of("topic", "db").contains(authStoreType)) {
      System.err.printf("Usage: MdsInABox <%s|%s|%s|%s|%s|%s> [topic|db]\n",
          "CP",
          "CC",
          "CP_TRANSITIONAL",
          "CC_V2",
          "CC_V2_TRANSITIONAL",
          "CC_V2_DP"
      );
      System.exit(1);
    }

    // set up LDAP and the users
    LdapServer ldapServer = LdapServer.defaultSetup().start();
    // The port the LDAP server actually bound is used both for creating users and for the Kafka
    // LDAP config.
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    List<String> users = Arrays.asList("mds", "flowserviceadmin", "alice", "bob", "carol", "dave");
    ldapCrud.createUsers(users);

    int kafkaListenerPortBase = 8512;
    // The EXTERNAL listener uses the base port 8512 and the INTERNAL listener uses 8513, matching
    // the printed client settings.
    RbacClusters.Config config = KafkaConfigTool.ldapWithTokens(actualLdapPort, "mds", kafkaListenerPortBase);

    // add the MDS configs
    config.overrideMetadataBrokerConfig("confluent.metadata.server.openapi.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.authentication.skip.paths", "/v2alpha1/monitor/healthcheck,/v2alpha1/monitor/live");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", flavor);
    System.out.println("confluent.metadata.server.api.flavor=" +flavor);
    // Only the CC flavor swaps in MultiTenantAuthorizer and the MULTI_TENANT,CONFLUENT rule
    // providers.
    if("CC".equals(flavor)) {
      config.overrideMetadataBrokerConfig(
          "authorizer.class.name",
          "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer"
      );
      config.overrideMetadataBrokerConfig(
          "confluent.authorizer.access.rule.providers",
          "MULTI_TENANT,CONFLUENT"
      );
    }
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB
    );

    // optionally back the auth store with a Postgres DB
    System.out.println("Authstore type = " + authStoreType);
    if ("db".equals(authStoreType)) {
      // The database is started first so that its URL and credentials can be printed and copied
      // into the broker config.
      PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();
      postgresDbTestBed.setupDBAndForcePort5432();
      System.out.println("DB started at url=" + postgresDbTestBed.getDbUrl()
          + " with user/pass=" + postgresDbTestBed.getDbUser() + ":" + postgresDbTestBed.getDbPass());
      KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);
      System.out.println("\n");
      System.out.println("MDS rolebinding admin user/pass is \"flowserviceadmin\":\"flowserviceadmin\"");
    }

    //
    // Print out what we have created
    //
    System.out.println("\n");
    System.out.println("Broker super.user user/pass is \"mds\":\"mds\"");
    System.out.println("Defined Users are : " + users);
    System.out.println("\n");
    System.out.println("SwaggerUI available at : ");
    // Each flavor prints the Swagger URLs that apply to it. CP_TRANSITIONAL matches two checks and
    // so prints both the index and v2alpha1 pages, while CC_V2 and CC_V2_DP print v2.
    if("CP".equals(flavor) || "CP_TRANSITIONAL".equals(flavor)) {
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/index.html");
    }
    if("CC".equals(flavor)
        || "CC_V2_TRANSITIONAL".equals(flavor)
        || "CP_TRANSITIONAL".equals(flavor)) {
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/v2alpha1.html");
    }
    if("CC_V2".equals(flavor) || "CC_V2_DP".equals(flavor)) {
      System.out.println("http://localhost:8090/security/openapi/swagger-ui/v2.html");
    }
    System.out.println("\n");
    System.out.println("Kafka listener client configuration:");
    System.out.printf("Listeners: EXTERNAL://localhost:%d,INTERNAL://localhost:%d\n", kafkaListenerPortBase, kafkaListenerPortBase + 1);
    System.out.println("security.protocol=SASL_PLAINTEXT");
    System.out.println("sasl.mechanism=SCRAM-SHA-256");
    System.out.println("sasl.jaas.config=org.apache.kafka.common.security.scram.ScramLoginModule required username=\"mds\" password=\"mds-secret\";");
    System.out.println("\n");

    //
    // Boot the cluster
    //
    String metadataClusterId;
    // In db mode the cluster is built with the flag false and started explicitly, with a 30-second
    // wait, before its id is read. In topic mode only the one-argument constructor runs before
    // metadataClusterId is called.
    if ("db".equals(authStoreType)) {
      RbacClusters rbacClusters = new RbacClusters(config, false);
      rbacClusters.startMetadataCluster(Duration.ofSeconds(30));
      metadataClusterId = rbacClusters.metadataClusterId();
    } else {
      RbacClusters rbacClusters = new RbacClusters(config);
      metadataClusterId = rbacClusters.metadataClusterId();
    }

    System.out.println("\n\n");
    System.out.println("Mds cluster id is : " + metadataClusterId);
    System.out.println("\n");
  }


}
