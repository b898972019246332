/*
 * Checks which users the RBAC service lets View the StreamLineage resource. It covers users with
 * roles at organization, environment or cloud-cluster level, and users whose only role is on one
 * topic. setUp creates the LDAP users and builds one REST client per user into a shared map. It
 * then has the superuser make ORG_ADMIN an OrganizationAdmin, and ORG_ADMIN grants every other
 * cluster role, so that grant must come first. The parallel data-provider tests each build Actions
 * at a chosen scope, post them to the authorize endpoint as the user under test, and compare the
 * returned results in request order.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test(groups = {"classParallelTests"})
public class V2CloudViewStreamLineageTest extends ParityTestBase {
    // Keyed by user name and written only in setUp, so the parallel test rows only read it.
    private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();
    private static final String ORG_ADMIN = TestIndependenceUtil.uniquify("org_admin");
    private static final String ENV_ADMIN = TestIndependenceUtil.uniquify("env_admin");
    private static final String CLOUD_CLUSTER_ADMIN = TestIndependenceUtil.uniquify("cloud_cluster_admin");
    private static final String METRICS_VIEWER = TestIndependenceUtil.uniquify("metrics_viewer_org");
    private static final String OPERATOR_ORG = TestIndependenceUtil.uniquify("operator_org");
    private static final String OPERATOR_ENV = TestIndependenceUtil.uniquify("operator_env");
    private static final String OPERATOR_LKC = TestIndependenceUtil.uniquify("operator_lkc");

    // RTs
    private static final ResourceType STREAM_LINEAGE_RT = new ResourceType("StreamLineage");
    private static final ResourceType TOPIC_RT = new ResourceType("Topic");

    // Ops
    private static final Operation VIEW_OP = new Operation("View");

    // Every scope in the class starts with this organization path, so all grants and checks stay
    // inside one organization per run.
    public static final String ORG_ID = TestIndependenceUtil.uniquify("orgA");
    // All grants hang off this org/env-A/lkc-1111 branch: setUp derives the organization and
    // environment scopes from it with ancestorWithBindingScope, and the cluster roles use it
    // whole.
    private static final MdsScope CLOUD_ORG_1_CLUSTER_1_SCOPE =
            new MdsScope(new Scope.Builder()
                    .addPath("organization=" + ORG_ID)
                    .addPath("environment=env-A")
                    .addPath("cloud-cluster=lkc-1111")
                    .build());


    @BeforeClass
    public void setUp() throws Exception {
        List<String> users = Arrays.asList(
                ORG_ADMIN,
                ENV_ADMIN,
                CLOUD_CLUSTER_ADMIN,
                METRICS_VIEWER,
                OPERATOR_ORG,
                OPERATOR_ENV,
                OPERATOR_LKC);
        // The users exist in LDAP before any client is built for them or any role is bound to
        // them.
        ldapCrud.createUsers(users);
        users.forEach(user -> {
            retrofitClients.put(user,
                    V2RbacRetrofitFactory.build(
                            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                            actualMdsPort,
                            user));
        });

        // This grant goes through suClient because grantClusterRole sends every later grant with
        // ORG_ADMIN's client; if it came later, those calls would fail their 204 assertion.
        Response<Void> response = suClient.addClusterRoleForPrincipal(
                "User:" + ORG_ADMIN,
                "OrganizationAdmin",
                new MdsScope(
                        CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("organization"))).execute();

        // Any 2xx passes here, while grantClusterRole demands exactly 204.
        Assert.assertTrue(response.isSuccessful());

        grantClusterRole(OPERATOR_ORG, "Operator",
                new MdsScope(
                        CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("organization")));
        grantClusterRole(METRICS_VIEWER, "MetricsViewer",
                new MdsScope(
                        CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("organization")));

        grantClusterRole(ENV_ADMIN, "EnvironmentAdmin",
                new MdsScope(
                        CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("environment")));
        grantClusterRole(OPERATOR_ENV, "Operator",
                new MdsScope(
                        CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("environment")));

        // These two roles cover only lkc-1111, not the rest of env-A.
        grantClusterRole(CLOUD_CLUSTER_ADMIN, "CloudClusterAdmin", CLOUD_ORG_1_CLUSTER_1_SCOPE);
        grantClusterRole(OPERATOR_LKC, "Operator", CLOUD_ORG_1_CLUSTER_1_SCOPE);
    }

    // Adds a cluster role binding with ORG_ADMIN's client, so it depends on the OrganizationAdmin
    // grant already made in setUp.
    private void grantClusterRole(String user,
                                  String roleName,
                                  MdsScope mdsScope) throws Exception {
        Response<Void> response = retrofitClients.get(ORG_ADMIN).addClusterRoleForPrincipal(
                "User:" + user,
                roleName,
                mdsScope).execute();

        Assert.assertEquals(response.code(), 204, "Should have setup the " + roleName);
    }

    // With parallel set to true, the rows run at the same time and share nothing but reads of
    // retrofitClients.
    @DataProvider(parallel = true)
    public Object[][] clusterLevelTests() {
        // Each row is user, environment, cluster and expected result. env-B/lkc-3333 lies outside
        // env-A, so only the organization-level users are allowed there. lkc-2222 is inside env-A
        // but is not lkc-1111, so the environment roles allow it while CloudClusterAdmin and the
        // lkc Operator are denied.
        return new Object[][]{

                // Org level access
                {ORG_ADMIN, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {ORG_ADMIN, "env-B", "lkc-3333", AuthorizeResult.ALLOWED},

                // Org level access
                {OPERATOR_ORG, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {OPERATOR_ORG, "env-B", "lkc-3333", AuthorizeResult.ALLOWED},

                // Org level access
                {METRICS_VIEWER, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {METRICS_VIEWER, "env-B", "lkc-3333", AuthorizeResult.ALLOWED},

                // Env level access
                {ENV_ADMIN, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {ENV_ADMIN, "env-A", "lkc-2222", AuthorizeResult.ALLOWED},

                // Env level access
                {OPERATOR_ENV, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {OPERATOR_ENV, "env-A", "lkc-2222", AuthorizeResult.ALLOWED},

                // Env level access denied
                {ENV_ADMIN, "env-B", "lkc-3333", AuthorizeResult.DENIED},

                // Env level access denied
                {OPERATOR_ENV, "env-B", "lkc-3333", AuthorizeResult.DENIED},

                // Cluster level access
                {CLOUD_CLUSTER_ADMIN, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {CLOUD_CLUSTER_ADMIN, "env-A", "lkc-2222", AuthorizeResult.DENIED},

                {OPERATOR_LKC, "env-A", "lkc-1111", AuthorizeResult.ALLOWED},
                {OPERATOR_LKC, "env-A", "lkc-2222", AuthorizeResult.DENIED}

        };
    }

    @Test(dataProvider = "clusterLevelTests")
    public void authorizeClusterLevelRoles(String user, String env, String lkc, AuthorizeResult expectedResult) throws Throwable {
        // The scope holds only the organization, environment and cloud-cluster path, with no Kafka
        // cluster, unlike the topic scope in the resource-level test.
        final MdsScope lineageScope = new MdsScope(new Scope.Builder()
                .addPath("organization=" + ORG_ID)
                .addPath("environment=" + env)
                .addPath("cloud-cluster="  + lkc)
                .build());

        // One action per request, so the response holds exactly one result to check.
        Action action = new Action(lineageScope.scope(),
                new ResourcePattern(STREAM_LINEAGE_RT, "stream-lineage", PatternType.LITERAL),
                VIEW_OP);

        AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:" + user, Collections.singletonList(action));

        // The call uses the user's own client, so the user asks about their own access.
        Response<List<AuthorizeResult>> response = retrofitClients.get(user).authorize(authorizeRequest).execute();

        Assert.assertEquals(response.code(), 200);
        List<AuthorizeResult> results = response.body();
        // Results come back in the order of the request's actions; index 0 is the single lineage
        // action.
        Assert.assertEquals(results.get(0), expectedResult);
    }



    @DataProvider(parallel = true)
    public Object[][] dataplaneLevelTests() {
        // Each row is a role bound on one topic. None of these roles lets the user view the
        // lineage of the cluster that holds the topic.
        return new Object[][]{
                // Only has a role on a single topic, so viewing the stream lineage is denied
                {"DeveloperRead", "env-A", "lkc-1111", AuthorizeResult.DENIED},
                {"DeveloperWrite", "env-A", "lkc-1111", AuthorizeResult.DENIED},
                {"DeveloperManage", "env-A", "lkc-1111", AuthorizeResult.DENIED},
                {"ResourceOwner", "env-A", "lkc-1111", AuthorizeResult.DENIED},
        };
    }

    @Test(dataProvider = "dataplaneLevelTests")
    public void authorizeResourceLevelRoles(String roleName, String env, String lkc, AuthorizeResult expectedResult) throws Throwable {

        // Unlike lineageScope, this scope also names the Kafka cluster, which both the topic
        // binding and the Describe check use.
        final MdsScope topicGrantScope = new MdsScope(new Scope.Builder()
                .addPath("organization=" + ORG_ID)
                .addPath("environment=" + env)
                .addPath("cloud-cluster="  + lkc)
                .withKafkaCluster(lkc)
                .build());

        // Stream lineage scope
        final MdsScope lineageScope = new MdsScope(new Scope.Builder()
                .addPath("organization=" + ORG_ID)
                .addPath("environment=" + env)
                .addPath("cloud-cluster="  + lkc)
                .build());

        // Each row gets its own fresh user, so one row's binding cannot affect another row's
        // answer.
        String user = TestIndependenceUtil.uniquify(roleName);
        ldapCrud.createUser(user);

        // The client is kept local rather than put into retrofitClients, so the shared map is
        // never written during the parallel runs.
        V2RbacRestApi userApiClient = V2RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort,
                user);

        // ORG_ADMIN binds the role on the literal topic test-topic only, not on a prefix or the
        // whole cluster.
        Response<Void> response = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal(
                "User:" + user,
                roleName,
                new ResourcesRequest(
                        topicGrantScope, Collections.singletonList(new ResourcePattern(TOPIC_RT, "test-topic", PatternType.LITERAL)))).execute();
        Assert.assertEquals(response.code(), 204, "Should have setup the " + user);

        // Describe on the bound topic is a control: it being ALLOWED shows the binding took
        // effect, so a DENIED lineage answer comes from the role itself.
        Action actionDescribeTopic = new Action(topicGrantScope.scope(),
                new ResourcePattern(TOPIC_RT, "test-topic", PatternType.LITERAL),
                new Operation("Describe"));


        Action actionViewStreamLineage = new Action(lineageScope.scope(),
                new ResourcePattern(STREAM_LINEAGE_RT, "stream-lineage", PatternType.LITERAL),
                VIEW_OP);

        // The order of the list sets the result order: index 0 is the topic Describe, index 1 the
        // lineage View.
        AuthorizeRequest authorizeRequest = new AuthorizeRequest(
                "User:" + user,
                Arrays.asList(actionDescribeTopic, actionViewStreamLineage));

        Response<List<AuthorizeResult>> authorizeResponse = userApiClient.authorize(authorizeRequest).execute();

        Assert.assertEquals(authorizeResponse.code(), 200);
        List<AuthorizeResult> results = authorizeResponse.body();

        Assert.assertEquals(results.get(0), AuthorizeResult.ALLOWED, "Resource role user can Describe their Topic");

        // The lineage result is compared with the row's expected value, which is DENIED in every
        // row.
        Assert.assertEquals(results.get(1), expectedResult);
    }
}
