/*
 * Checks end to end that a request id given to an authorize call reaches the audit log. Setup
 * creates an org admin user and grants it OrganizationAdmin on one organization scope. The test
 * then sends an authorize call with a fixed request id as that user and scans the audit log topic
 * on the suite's audit Kafka cluster for it. ParitySuite's static client builder links the test to
 * that topic, so the suite must have started the audit cluster first.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

/**
 * Verifies that the request-id passed with an authorize request shows up in the audit log
 * generated from that request.
 */
@Test (groups = { "CCRbacTechDebt" })
public class V2CloudAuthorizeAuditTest extends ParityTestBase {

  // Keyed by the bare user name; filled in setup and read by the test.
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

  private final String flowServiceAdminUserId = ParitySuite.U_FLOW_SERVICE_ADMIN;

  private final String org1AdminUserId = TestIndependenceUtil.uniquify("org-admin-user");

  // create an org structure containing 1 organization
  private final String org1Name = TestIndependenceUtil.uniquify("org1");
  private final String org1PathElement = "organization=" + org1Name;
  // A one-element path with no clusters; both the role grant and the authorize action use it.
  private final MdsScope org1MdsScope = MdsScope.of(new Scope.Builder(org1PathElement).build());

  @BeforeClass
  public void setup() throws Exception {
    // Users to create which will be reused across all downstream tests
    final List<String> users =
        Arrays.asList(ParitySuite.U_FLOW_SERVICE_ADMIN, org1AdminUserId);
    // Runs after the base class setup, which provides ldapCrud and actualMdsPort.
    ldapCrud.createUsers(users);

    // build a client for each user
    users.forEach(user ->
    {
      retrofitClients.put(user,
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
              actualMdsPort, user)
      );
    });

    // the org admin user gets OrganizationAdmin on org1
    final V2RbacRestApi fsaClient = retrofitClients.get(ParitySuite.U_FLOW_SERVICE_ADMIN);
    // The test assumes this binding exists, so setup fails here if the flow service admin's grant
    // is refused.
    Assert.assertTrue(fsaClient.addClusterRoleForPrincipal(
        "User:" + org1AdminUserId,
        "OrganizationAdmin",
        org1MdsScope
    ).execute().isSuccessful());
  }

  @Test
  public void testRequestIdInAuditLogs() throws IOException {
    final String testUserPrincipal = "User:" + org1AdminUserId;
    final List<Action> describeTopicActions = Collections.singletonList(new Action(
        org1MdsScope.scope(), new ResourceType("Topic"), "test-topic",
        new Operation("Describe")));
    final AuthorizeRequest authorizeRequest = new AuthorizeRequest(testUserPrincipal, describeTopicActions);
    // Uses the overload that takes a request id; the same literal is searched for in the audit
    // records below.
    final Response<List<AuthorizeResult>> response =
        retrofitClients.get(org1AdminUserId).authorize(
            "request-id-test", // could/should be any test-specific requestId
            authorizeRequest).execute();
    // isSuccessful alone accepts any 2xx code, so the exact 200 is checked as well.
    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(response.code(), 200);
    // Builds a consumer on the audit Kafka cluster through the suite's static builder, which is
    // set only once startKafkaAuditLogCluster has run.
    final KafkaConsumer<String, String> consumer = ParitySuite.getClientBuilder().buildConsumer("test-group");
    consumer.subscribe(Collections.singleton("confluent-audit-log-events"));

    // check to ensure that message was found
    boolean found = false;
    try {
      // Polls for up to about 10 seconds, in 500 ms polls, and stops at the first match.
      final long endAt = System.currentTimeMillis() + 10_000;
      while (!found && System.currentTimeMillis() < endAt) {
        final ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofMillis(500));
        for (final ConsumerRecord<String, String> consumerRecord : consumerRecords.records("confluent-audit-log-events")) {
          // A plain substring test on the raw record value, so any record containing the id
          // counts, whichever field holds it.
          if (consumerRecord.value().contains("request-id-test")) {
            found = true;
            break;
          }
        }
      }
    } finally {
      // Closed in finally so the consumer is released even if polling throws.
      consumer.close();
    }
    // Fails when the deadline passes with no matching record.
    Assert.assertTrue(found);
  }
}
