/*
 * Starts a stub server once for the class and drives it through a Retrofit client of the RBAC REST
 * API. Each test sends one request that is malformed in one way, checks for HTTP 400, and checks
 * for an expected fragment in the message of the JSON error body. Every test follows the same
 * steps: build the request, call execute() synchronously, parse errorBody() into ErrorResponse,
 * and then match a substring. The server and rbacRestApi are shared and created in
 * setUpBeforeClass, which must run before any test.
 */
package functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsJsonUtil;

public class RbacStubsValidationsTest {

  private KafkaHttpServerImpl httpServer;
  private V1RbacRestApi rbacRestApi;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    final String actualPort = Integer.toString(httpServer.getPrimaryPort());
    System.out.println("Stub port is " + actualPort);

    //setup retrofit
    rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + actualPort);
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void verifyError_InvalidPrincipal_AddRoleForPrincipal() throws Throwable {
    // "Bob" has no type prefix, unlike the "User:Bob" used by the other tests, and this is the
    // only defect in this request.
    final Response response = rbacRestApi.addClusterRoleForPrincipal(
        "Bob",
        "DeveloperRead",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    // A non-2xx Retrofit response carries its payload in errorBody(), not body(). string()
    // consumes the stream, so it can be read only once.
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    // contains() is used, so only this fragment has to appear, not the whole message.
    Assert.assertTrue(errorResponse.message.contains("Invalid principal"));
  }

  @Test
  public void verifyError_InvalidRole_AddRoleForPrincipal() throws Throwable {
    final Response response = rbacRestApi.addClusterRoleForPrincipal(
        "User:Bob",
        "Developer",
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId"))
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid role name"));
  }

  @Test
  public void verifyError_InvalidResourceType_AddResourceBinding() throws Throwable {
    // The principal and the role are valid, so only the unknown resource type in this single
    // prefixed pattern can cause the 400.
    final List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern(
            "InvalidResourceType",
            "*",
            PatternType.PREFIXED
        )
    );
    final ResourcesRequest resourcesRequest = new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(
        "StubMetadataClusterId")), rps);
    final Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob",
        "DeveloperRead",
        resourcesRequest
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidResourceType_Authorize() throws Throwable {
    // The authorize endpoint is checked apart from the binding endpoint, and here the unknown type
    // arrives inside an Action.
    final Action action = new Action(
        Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("InvalidResourceType"),
        "*",
        new Operation("Alter")
    );
    final AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:Bob",
        Lists.newArrayList(action)
    );
    final Response response = rbacRestApi.authorize(authorizeRequest).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidOperation_Authorize() throws Throwable {
    // Topic is a known type, so the unknown operation name is the only invalid field.
    final Action action = new Action(
        Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("Topic"),
        "*",
        new Operation("No Such Operation")
    );
    final AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:Bob",
        Lists.newArrayList(action)
    );
    final Response response = rbacRestApi.authorize(authorizeRequest).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid operation"));
  }

  @Test
  public void verifyError_InvalidRoleResourceType_AddResourceBinding() throws Throwable {
    // This type name is expected to pass the plain type check and to fail only on its pairing with
    // DeveloperRead, as the asserted message shows.
    final List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern(
            "ControlCenterBrokerMetrics",
            "*",
            PatternType.PREFIXED
        )
    );
    final ResourcesRequest resourcesRequest = new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(
        "StubMetadataClusterId")), rps);
    final Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob",
        "DeveloperRead",
        resourcesRequest
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid role resource type binding"));
  }

  @Test
  public void verifyError_InvalidPatternType_AddResourceBinding() throws Throwable {
    // In Kafka, MATCH is a filter pattern type and not a stored one, so the binding is expected to
    // reject it even though the type and name are fine.
    final List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern(
            "Topic",
            "*",
            PatternType.MATCH
        )
    );
    final ResourcesRequest resourcesRequest = new ResourcesRequest(new MdsScope(Scope.kafkaClusterScope(
        "StubMetadataClusterId")), rps);
    final Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob",
        "DeveloperRead",
        resourcesRequest
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid pattern type"));
  }

  @Test
  public void verifyError_InvalidClusterIds_AddRoleForPrincipal() throws Throwable {
    final Response response = rbacRestApi.addClusterRoleForPrincipal(
        "User:Bob",
        "DeveloperRead",
        new MdsScope(Scope.ROOT_SCOPE)
    ).execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400, response.code());
    final ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        response.errorBody().string(),
        new TypeReference<ErrorResponse>() {
        }
    );
    Assert.assertTrue(errorResponse.message.contains("Invalid Scope : Scope is empty. Check format."));
  }
}
