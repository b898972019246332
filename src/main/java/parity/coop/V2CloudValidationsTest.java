/*
 * Checks that the server enforces a topic name length range when an organization admin grants
 * DeveloperRead on topics. Setup creates a uniquified LDAP user, builds a V2 client logged in as
 * that user, and has the superuser bind OrganizationAdmin on the organization scope. Each data row
 * then makes a new principal and adds a binding on one literal topic pattern inside a Kafka
 * cluster scope nested under organization, environment and cloud-cluster. The returned HTTP code
 * is compared with the row's expected code. @BeforeClass makes setup run before any row.
 */
package parity.coop;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

@Test
public class V2CloudValidationsTest extends ParityTestBase {

    /**
     * Uniquified so repeated or concurrent runs create distinct users.
     */
    private final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("u-orgadm");

    /**
     * Uniquified so each run's bindings sit under its own organization id.
     */
    private final String ORG_ID = TestIndependenceUtil.uniquify("ddf5d3f5-89f2-4c6c-8d53-f881794d532f");
    private final Scope ORG_SCOPE = new Scope.Builder("organization=" + ORG_ID).build();

    private final String ENV_ID_A = "env-aaaaa";
    /**
     * Field initializers run in declaration order, so each parent scope exists before the child
     * built from it: organization, environment, cloud-cluster, then Kafka cluster.
     */
    private final Scope ENV_SCOPE_A = childScope(ORG_SCOPE, "environment=" + ENV_ID_A);

    private final Scope CLOUD_CLUSTER_SCOPE_A1 = childScope(ENV_SCOPE_A, "cloud-cluster=lkc-aaaaa11111");
    private final Scope KAFKA_CLUSTER_SCOPE_A1 = childKafkaScope(CLOUD_CLUSTER_SCOPE_A1, "lkc-aaaaa11111");

    private static final ResourceType TOPIC_RESOURCE_TYPE = new ResourceType("Topic");

    /**
     * Null until setup assigns it.
     */
    private V2RbacRestApi orgAdminClient;

    @BeforeClass
    public void setup() throws IOException {
        ldapCrud.createUsers(U_ORG_ADMIN);
        orgAdminClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ORG_ADMIN);

        // If this grant fails, setup fails, instead of later rows reporting unexplained status
        // codes.
        Assert.assertTrue(suClient
                .addClusterRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", new MdsScope(ORG_SCOPE))
                .execute()
                .isSuccessful());
    }

    /**
     * Each name becomes a LITERAL Topic pattern within KAFKA_CLUSTER_SCOPE_A1.
     */
    private ResourcesRequest topicReadsResources(String... topicNames) {
        return new ResourcesRequest(
                new MdsScope(KAFKA_CLUSTER_SCOPE_A1),
                Arrays.stream(topicNames)
                        .map(n -> new ResourcePattern(TOPIC_RESOURCE_TYPE, n, PatternType.LITERAL))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Rows hold a label, a name length and an expected code. Lengths 1 to 249 expect 204; 0 and
     * anything from 250 up expect 400. For example, 249 expects 204 and 250 expects 400.
     */
    @DataProvider
    public Object[][] topicLengthTests() {
        return new Object[][]{
                new Object[]{"EmptyString", 0, 400},
                new Object[]{"MinValidLength", 1, 204},
                new Object[]{"MiddleLength", 101, 204},
                new Object[]{"MaxValidLength", 249, 204},
                new Object[]{"JustOverLimit", 250, 400},
                new Object[]{"StupidBig", 999, 400},
        };
    }

    @Test(dataProvider = "topicLengthTests")
    public void topicNameLengthTest(String testName, int topicNameLength, int expectedHttpCode) throws Exception {
        // Gives each row its own principal.
        String userName = TestIndependenceUtil.uniquify("u-" + testName);

        // A length of 0 yields an empty topic name for the EmptyString row.
        String topicName = StringUtils.repeat("a", topicNameLength);

        String principalString = RoleCrudUtil.kafkaPrincipalString(userName);
        Response<Void> add =
                orgAdminClient.addRoleResourcesForPrincipal(principalString, "DeveloperRead", topicReadsResources(topicName))
                        .execute();

        // 204 is success with no body; 400 is the rejection expected for an out-of-range length.
        Assert.assertEquals(add.code(), expectedHttpCode);
    }
}
