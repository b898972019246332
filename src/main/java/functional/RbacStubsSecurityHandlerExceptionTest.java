/*
 * Starts a stub HTTP server with BASIC authentication once for the class, then checks over HTTP
 * how it answers a user listed as valid, a user listed as invalid, and a request to an open path
 * with no credentials. The server, the client and HOST_AND_PORT are shared by all tests and set up
 * in setUpBeforeClass, so each test depends on that setup having run first.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;

import java.util.Base64;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class RbacStubsSecurityHandlerExceptionTest {

  private static KafkaHttpServerImpl httpServer;
  private static final String INVALID_USER = "alice";
  private static final String VALID_USER = "bob";
  /**
   * Set only in setUpBeforeClass, from the port the started server reports, so no test can build a
   * URL before setup.
   */
  private String HOST_AND_PORT;
  /**
   * One JAX-RS client is reused by every test and closed in tearDownAfterClass.
   */
  private final Client client = ClientBuilder.newClient();

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    params.put("authentication.method", "BASIC");
    // The two user lists go to the stub server, and the tests expect the first name to pass
    // authentication and the second to fail.
    params.put("stub.validusers",VALID_USER);
    params.put("stub.invalidusers",INVALID_USER);
    httpServer = StubApplicationUtil.createStubServer(params);
    StubApplicationUtil.startStubServer(httpServer);
    // Read after the server starts, so the URL uses the port the running server reports.
    String actualPort = Integer.toString(httpServer.getPrimaryPort());
    HOST_AND_PORT = "http://localhost:" + actualPort;
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
    client.close();
  }

  @Test
  public void testSecurityExceptionReturnsValidResponseWithValidUser(){
    final String decodedUserPass = VALID_USER + ":" + VALID_USER;
    // Basic credentials are "user:password" in Base64; for example, "bob:bob" encodes to
    // "Ym9iOmJvYg==".
    final String authToken = Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
    Response response = client.target(HOST_AND_PORT)
            .path("/security/1.0/roles")
            .request()
            .header("Authorization", "Basic " + authToken).get();
    Assert.assertEquals(200, response.getStatus());
  }

  @Test
  public void testSecurityExceptionDoesNotContainStackTraceWhenAuthNThrows() {
    final String decodedUserPass = INVALID_USER + ":" + INVALID_USER;
    final String authToken = Base64.getEncoder().encodeToString(decodedUserPass.getBytes());
    Response response = client.target(HOST_AND_PORT)
            .path("/security/1.0/roles")
            .request()
            .header("Authorization", "Basic " + authToken).get();
    // An authentication failure is expected to come back as 500, not 401.
    Assert.assertEquals(500, response.getStatus());
    String content = response.readEntity(String.class);
    // Comparing in lower case makes the checks ignore case; the body must not show a "caused by"
    // trace or the exception text, only the generic phrase.
    Assert.assertFalse(content.toLowerCase().contains("caused by"));
    Assert.assertFalse(content.toLowerCase().contains("dummy exception"));
    Assert.assertTrue(content.toLowerCase().contains("internal server error"));
  }

  @Test
  public void testOpenPathNeedsNoCredentials() {
    // No Authorization header is sent, yet 200 is expected on this path.
    Response response = client.target(HOST_AND_PORT)
            .path("/security/1.0/features")
            .request().get();
    Assert.assertEquals(200, response.getStatus());
  }

}
