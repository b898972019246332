/*
 * Boots the shared services the parity tests talk to: an LDAP server seeded with three service
 * users, an unauthenticated Kafka cluster holding the audit log topic, and an MDS on one of three
 * backends chosen by name. suiteSetup starts them in that order because the actual LDAP port and
 * the audit Kafka port feed the MDS configuration. Test classes reach the stack through
 * startIfNeeded, which boots a default stack only when no suite has, and through getClientBuilder,
 * which exposes clients for the audit cluster. teardownClass stops whichever services were
 * created.
 */
package parity.coop;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.network.ListenerName;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import retrofit2.Response;

import utils.ControlPlaneMDSCluster;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

/**
 * This suite sets up the services for the parity tests. Parameters select the MDS backend
 * and the ports to use.
 * <p>
 * The Suite does the following:
 * - LDAP is started with the MDS superuser and the service admin users
 * - a Kafka cluster for audit logs is started
 * - MDS is started on the chosen backend
 */
public class ParitySuite {

  // the defaults
  public static final String DEFAULT_PARITY_BACKEND = "box";
  public static final String DEFAULT_PARITY_MDS_PORT = "8050";
  public static final String DEFAULT_PARITY_LDAP_PORT = "7389";

  private static final int DEFAULT_KAFKA_LISTENER_PORT_BASE = -1;

  /**
   * Created in LDAP at startup and used for the audit cluster clients. On the db and topic
   * backends it is also the identity for MDS readiness, grant and health calls.
   */
  public static final String U_BROKER_SUPER_USER = "mds";
  /**
   * The identity the tests connect as. On the topic backend it is granted CCloudRoleBindingAdmin
   * at root scope during setup.
   */
  public static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";
  public static final String U_CDX_SERVICE_ADMIN = "cdxshareserviceadmin";

  private static final MdsScope ROOT_SCOPE = MdsScope.of(Scope.ROOT_SCOPE);

  // services
  private LdapServer ldapServer;
  /**
   * Only the services for the chosen backend are created, so any of these may stay null, and
   * teardownClass checks each one.
   */
  private RbacClusters rbacClusters;
  private RbacClusters auditLogCluster;
  private ControlPlaneMDSCluster cloudMDSCluster;
  private PostgresDbTestBed postgresDbTestBed;
  /**
   * Audit log providers of the MDS brokers. They are filled only for the db and topic backends and
   * used to wait until event logging is ready.
   */
  private List<ConfluentAuditLogProvider> auditLogProviders;
  /**
   * Holds the requested port on the box backend and the port looked up from the running cluster
   * otherwise; it is released at teardown.
   */
  private int actualMdsPort;
  /**
   * Static so tests can build audit-topic consumers through getClientBuilder without holding the
   * suite instance.
   */
  private static KafkaTestUtils.ClientBuilder clientBuilder;
  
  /**
   * Volatile flag read by startIfNeeded; suiteSetup sets it first so that later calls do not boot
   * a second stack.
   */
  private static volatile boolean started = false;

  /**
   * Start us up if we aren't already
   */
  public static void startIfNeeded() throws Exception {
    // When TestNG runs the suite, @BeforeSuite has already set started and this does nothing; a
    // test class run alone boots a box-backed stack here.
    if (!started) {
      System.out.println(
          "\nNOTE : Parity Test being run w/out Suite, starting suite with " + "box based backend.\n");
      ParitySuite paritySuite = new ParitySuite();
      // This instance is not managed by TestNG, so its @AfterSuite method is not called; the
      // shutdown hook runs teardown at JVM exit instead.
      Runtime.getRuntime().addShutdownHook(new Thread(paritySuite::teardownClass));
      paritySuite.suiteSetup(DEFAULT_PARITY_BACKEND, DEFAULT_PARITY_MDS_PORT, DEFAULT_PARITY_LDAP_PORT);
    }
  }

  /**
   * Sets up each given suite. If a parameter is not passed in, the default will be used.
   *
   * @param backendType the backendType to use for the MDS backing store.
   * @param mdsPortStr the port to use.
   * @param ldapConfigPortStr the ldap port to use.
   */
  @BeforeSuite
  @Parameters({"backend", "mdsPort", "ldapPort"})
  public void suiteSetup(@Optional(DEFAULT_PARITY_BACKEND) String backendType,
      @Optional(DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
      @Optional(DEFAULT_PARITY_LDAP_PORT) String ldapConfigPortStr) throws Exception {
    // Set before anything else, so a ParityTestBase subclass calling startIfNeeded does not start
    // a second stack, even if the setup below throws.
    started = true;
    // A non-numeric port string fails here with NumberFormatException before any service starts.
    int mdsPort = Integer.parseInt(mdsPortStr);
    int ldapConfigPort = Integer.parseInt(ldapConfigPortStr);

    /*===============================
     * Start Ldap
     *===============================*/
    final int actualLdapPort = startLdap(ldapConfigPort);
    // Seeds the three service users before MDS starts, so the identities used by the clients below
    // exist in LDAP.
    final LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN, U_CDX_SERVICE_ADMIN);

    /*===============================
     * Start Kafka
     *===============================*/
    int kafkaAuditLogPort = startKafkaAuditLogCluster();

    /*===============================
     * Kick off backend
     *===============================*/
    V2RbacRestApi suClient;
    // box runs cc-rbac in-process against Postgres. The other two start an MDS cluster from a
    // KafkaConfigTool.cloudLdap config, with db layering Postgres settings onto it.
    if ("box".equals(backendType)) {

      // start db
      System.out.println("starting db");
      postgresDbTestBed = new PostgresDbTestBed();
      // Postgres is pinned to 5432 here, while the db branch uses setupDb instead.
      postgresDbTestBed.setupDBAndForcePort5432();
      System.out.println("db started");


      // start cc-rbac thin
      System.out.println("starting cc-rbac");
      // Writes a cc-rbac config pointing at the database, the requested MDS port and the actual
      // LDAP port, and returns its path for CCRbac.main.
      String configPath = CCRbacInABox.setupTestConfig(false, true,
          postgresDbTestBed.getDbUrl(), mdsPort, actualLdapPort);
      CCRbac.main(new String[]{configPath});
      System.out.println("cc-rbac started");

      V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
      // The requested port is used as is; unlike the other backends, there is no lookup and no
      // port assertion on this branch.
      actualMdsPort = mdsPort;
      // On this backend the final readiness probe runs as the flow service admin rather than the
      // broker super user.
      suClient =
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_FLOW_SERVICE_ADMIN);

    } else {
      // LDAP must have started on the port asked
      Assert.assertEquals(actualLdapPort, ldapConfigPort, "Unable to boot ldap on the require port.");
      if ("db".equals(backendType)) {
        postgresDbTestBed = new PostgresDbTestBed();
        postgresDbTestBed.setupDb();
        // Uses the same cloudLdap config as the topic branch; the Postgres settings are applied to
        // it before the cluster is constructed.
        final RbacClusters.Config config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
            "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
        KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);
        cloudMDSCluster = new ControlPlaneMDSCluster(config);
        // The port the started cluster actually bound; it is checked against the requested one
        // after the branches.
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(cloudMDSCluster);
        // Each broker's provider is cast to ConfluentAuditLogProvider so that its
        // isEventLoggerReady can be polled below.
        auditLogProviders = cloudMDSCluster.metadataCluster
            .brokers().stream()
            .map(broker -> (ConfluentAuditLogProvider) broker.auditLogProvider())
            .collect(Collectors.toList());
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
      } else if ("topic".equals(backendType)) {
        final RbacClusters.Config config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
            "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
        // run the services
        rbacClusters = new RbacClusters(config);
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
        auditLogProviders = rbacClusters.metadataCluster
            .brokers().stream()
            .map(broker -> (ConfluentAuditLogProvider) broker.auditLogProvider())
            .collect(Collectors.toList());
        // The scope validator's cloud check is a static switch: on for box and db, off for topic.
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);
      } else {
        // Any backend name other than box, db or topic stops the suite here, after LDAP and the
        // audit cluster are already running.
        throw new IllegalStateException("Unknown backend type : " + backendType);
      }

      // MDS started on the port asked
      Assert.assertEquals(
          mdsPortStr, Integer.toString(actualMdsPort), "MDS should have started on the specified port.");

      // wait for MDS to come up using an HTTP client
      suClient =
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_BROKER_SUPER_USER);
      // Connection refusals are ignored while MDS boots, and the role-names call must succeed
      // within 30 seconds.
      Awaitility.given()
          .ignoreException(ConnectException.class)
          .await()
          .atMost(30, TimeUnit.SECONDS)
          .until(
              () -> suClient.getRoleNames().execute().isSuccessful()
          );

      // wait for logging to come up
      auditLogProviders.forEach(auditLogProvider -> {
        // Each provider gets its own 5-second limit, so the total wait can grow with the broker
        // count.
        Awaitility.await()
            .atMost(5, TimeUnit.SECONDS)
            .until(() -> auditLogProvider.isEventLoggerReady());
      });

      // Only the topic backend makes this grant, as the broker super user, so that the flow
      // service admin the tests connect as holds CCloudRoleBindingAdmin at root scope.
      if ("topic".equals(backendType)) {
        Response response = suClient.addClusterRoleForPrincipal(
            "User:" + U_FLOW_SERVICE_ADMIN,
            "CCloudRoleBindingAdmin",
            ROOT_SCOPE
        ).execute();
        Assert.assertTrue(response.isSuccessful(),
            "Problem granting initial role to " + U_FLOW_SERVICE_ADMIN
                + " for Topic backed v2 Cloud MDS");
      }

      // in addition to that, check healthCheck to make sure AuthStore is healthy
      Response<AuthCache.Result> healthCheckResponse = suClient.healthcheck().execute();
      // Success is checked first because the next line reads body().
      Assert.assertTrue(healthCheckResponse.isSuccessful(), "Problem during healthcheck call");
      Assert.assertTrue(healthCheckResponse.body().isHealthy(), "AuthStore is not healthy");
    }

    /*===============================
     * Wait for MDS before running any tests, using an HTTP client
     *===============================*/
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(
            () -> suClient.getRoleNames().execute().isSuccessful()
        );

  }

  /**
   * Boot LDAP on the given port and return the port it actually bound.
   */
  private int startLdap(int ldapConfigPort) {
    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.port = ldapConfigPort;
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";
    // start() returns the running server, which is kept for teardown. The bound port may differ
    // from the configured one; the box branch tolerates that, while the other branches assert
    // against it.
    this.ldapServer = new LdapServer(ldapServerConfig).start();
    return ldapServer.actualPort();
  }


  /**
   * Must run before any MDS start, because its EXTERNAL listener port goes into the MDS config and
   * the audit log topic must exist by then.
   */
  private int startKafkaAuditLogCluster() throws Exception {
    // start a Kafka cluster without authentication to hold the audit logs
    final RbacClusters.Config noAuthConfig = KafkaConfigTool.noAuth(U_BROKER_SUPER_USER);
    this.auditLogCluster = new RbacClusters(noAuthConfig);
    // Takes the port of the first broker's EXTERNAL listener, which suiteSetup passes to the MDS
    // configs.
    final int kafkaAuditLogPort =
        auditLogCluster.metadataCluster.brokers().get(0).boundPort(new ListenerName("EXTERNAL"));
    // Kept in the static field so the audit tests can build consumers on this cluster.
    clientBuilder = auditLogCluster.mdsClientBuilder(U_BROKER_SUPER_USER);

    AdminClient adminClient = clientBuilder.buildAdminClient();
    try {
      // Describing a missing topic fails the future, and get() then throws ExecutionException,
      // which sends control to the create path. On a fresh cluster, for example, the topic is
      // created with 1 partition and replication factor 1.
      TopicDescription testTopicDescription = adminClient
          .describeTopics(Collections.singleton("confluent-audit-log-events"))
          .values()
          .get("confluent-audit-log-events")
          .get();
      testTopicDescription.name();
    } catch (RuntimeException | ExecutionException e) {
      // try again and this time create it
      adminClient.createTopics(
          Collections.singleton(new NewTopic("confluent-audit-log-events", 1, (short) 1))
      ).all().get();
    } finally {
      // The admin client is closed on both the found and the created paths; a failure from
      // createTopics still propagates after the close.
      adminClient.close();
    }
    return kafkaAuditLogPort;
  }

  /**
   * Each stop is guarded because only the services of the chosen backend were created.
   */
  @AfterSuite
  public void teardownClass() {
    if (ldapServer != null) {
      ldapServer.stop();
    }
    if (cloudMDSCluster != null) {
      cloudMDSCluster.shutdown();
    }
    if (postgresDbTestBed != null) {
      postgresDbTestBed.teardownDb();
    }
    if (rbacClusters != null) {
      rbacClusters.shutdown();
    }
    if (auditLogCluster != null) {
      auditLogCluster.shutdown();
    }
    // Runs unconditionally; the port is 0 if setup failed before it was assigned.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  /**
   * Returns null until startKafkaAuditLogCluster has run.
   */
  public static KafkaTestUtils.ClientBuilder getClientBuilder() {
    return clientBuilder;
  }
}
