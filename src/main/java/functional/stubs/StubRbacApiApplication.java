/*
 * Runs the RBAC REST application with a fixed cluster id string and always registers the Swagger
 * files resource. When Basic authentication is configured, it installs a security handler whose
 * authenticator is StubInvalidAuthenticator and whose login service is MdsLoginService.
 * Credentials are checked through the supplied callback handler and then filtered by the
 * valid-user list. It also exposes the inherited cluster registry service so tests can inspect it.
 */
package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.List;
import java.util.logging.LogManager;

import javax.ws.rs.core.Configurable;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class StubRbacApiApplication extends RbacApiApplication {

  static {
    // Route java.util.logging output through SLF4J
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * A fixed id string handed to the parent constructor, identical for every stub instance.
   */
  public static final String STUB_CLUSTER = "StubMetadataClusterId";

  /**
   * Kept as well as passed to the parent because configureSecurityHandler reads the authentication
   * method and realm from config and builds the login service from the callback handler.
   */
  private final RbacApiAppConfig config;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final List<String> validUsers;
  private final List<String> invalidUsers;

  public StubRbacApiApplication(RbacApiAppConfig config,
      Authorizer authorizer,
      AuthStore authStore,
      JwtProvider jwtProvider,
      AuthenticateCallbackHandler authenticateCallbackHandler,
      ConfluentAdmin internalAdminClient, List<String> validUsers, List<String> invalidUsers) {
    super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler,
        STUB_CLUSTER, internalAdminClient);
    this.config = config;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.validUsers = validUsers;
    this.invalidUsers = invalidUsers;
  }

  @Override
  public void setupResources(Configurable<?> config, RestConfig appConfig) {
    // Parent resources are registered first; here config is the Configurable parameter, which
    // shadows the config field.
    super.setupResources(config, appConfig);
    // For integration tests, we want swagger files always available
    config.register(new SwaggerFilesResource());
  }

  public ClusterRegistryService  getClusterRegistryService() {
    return clusterRegistryService;
  }

  /**
   * Leaves the context without a security handler unless the authentication method is exactly
   * Basic. For Basic, the configured realm names the login service, and the handler from
   * createSecurityHandler gets the stub authenticator and that login service before it is
   * attached.
   */
  protected void configureSecurityHandler(ServletContextHandler context) {
    String authMethod = config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG);
    if (!RestConfig.AUTHENTICATION_METHOD_BASIC.equals(authMethod)) {
      return;
    }
    String realm = config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG);
    LoginService backingLoginService = new MdsLoginService(realm, authenticateCallbackHandler);
    final ConstraintSecurityHandler securityHandler = createSecurityHandler();
    securityHandler.setAuthenticator(new StubInvalidAuthenticator(invalidUsers, validUsers));
    securityHandler.setLoginService(backingLoginService);
    context.setSecurityHandler(securityHandler);
  }
}
