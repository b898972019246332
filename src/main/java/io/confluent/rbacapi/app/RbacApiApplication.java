/*
 * Builds the metadata service REST application and the helpers its resources call back into. The
 * constructor wires the config, authorizer, role-binding store, token provider, user store and
 * internal admin client, and parses the cluster registry from the static config. forBroker derives
 * all of these from a broker's configs. setupResources picks the resources by API flavor, and
 * configureSecurityHandler picks the authenticator by auth method and token key. The access
 * helpers caller, isAllowed, checkAccess, accessActions and isVisible all go through the one
 * authorizer. Only the full registry key is dynamic: validateReconfiguration parses a candidate
 * value, then reconfigure hands it to the live service.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.rbacapi.login.BearerAuthenticator;
import io.confluent.rbacapi.login.LdapAuthenticateCallbackHandler;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.resources.iamv2.IamV2Resource;
import io.confluent.rbacapi.resources.internalv1.InternalV1Resource;
import io.confluent.rbacapi.resources.v1.V1RbacResource;
import io.confluent.rbacapi.resources.v2.V2AuthorizeResource;
import io.confluent.rbacapi.resources.v2alpha1.V2Alpha1RbacResource;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.swagger.SwaggerFilesResource;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.metadata.DbAuthStore;
import io.confluent.security.auth.metadata.KafkaAuthStore;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.jackson.KafkaModule;
import io.confluent.security.rbac.RbacAuthorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * The Metadata Service, mounted at /security. The API flavor decides which APIs it serves
 * and which role definitions it uses; the cluster registry is a dynamic config.
 */
public class RbacApiApplication extends Application<RbacApiAppConfig> implements Reconfigurable {

  public static final String CONTEXT_PATH = "/security";
  public static final Operation ALTER_ACCESS = new Operation("AlterAccess");
  public static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");
  /**
   * Paths that createSecurityHandler exempts from authentication.
   */
  private static final List<String> OPEN_PATHS = Arrays.asList("/1.0/features");
  /**
   * Maps a cluster type or binding scope to the resource type name used by scopeResource; types
   * not in the map fall back to "Cluster" or "Root" there.
   */
  private static final Map<String, String> SCOPE_RESOURCE_TYPES = new HashMap<>();

  static {
    SCOPE_RESOURCE_TYPES.put("kafka-cluster", "Cluster");
    SCOPE_RESOURCE_TYPES.put("ksql-cluster", "KsqlCluster");
    SCOPE_RESOURCE_TYPES.put("connect-cluster", "ConnectCluster");
    SCOPE_RESOURCE_TYPES.put("schema-registry-cluster", "SchemaRegistryCluster");
    SCOPE_RESOURCE_TYPES.put("organization", "Organization");
    SCOPE_RESOURCE_TYPES.put("environment", "Environment");
    SCOPE_RESOURCE_TYPES.put("cloud-cluster", "CloudCluster");
  }

  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final String metadataClusterId;
  private final RbacRoles rbacRoles;
  private final ObjectMapper objectMapper;
  private final ConfluentAdmin internalAdminClient;
  /**
   * Volatile because it is set after construction by setAuditLogProvider and read on request
   * threads in authorize.
   */
  private volatile ConfluentAuditLogProvider auditLogProvider;
  protected ClusterRegistryService clusterRegistryService;

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId,
                            ConfluentAdmin internalAdminClient) {
    super(config, CONTEXT_PATH);
    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.metadataClusterId = metadataClusterId;
    this.internalAdminClient = internalAdminClient;
    this.rbacRoles = RbacRoles.loadDefaultPolicy(config.isCloud());
    // Ignoring unknown properties means extra JSON fields in request bodies or registry entries
    // are dropped rather than rejected; the same mapper also serves responses through
    // getJsonMapper.
    this.objectMapper = new ObjectMapper()
        .registerModule(new MdsJacksonModule())
        .registerModule(new KafkaModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Builds the registry from the static config key; validateReconfiguration builds a throwaway
    // instance the same way to check a new value.
    this.clusterRegistryService = new ClusterRegistryService(
        config.getString(RbacApiAppConfig.CLUSTER_REGISTRY_CONFIG), objectMapper,
        internalAdminClient);
  }

  /**
   * The MDS of a broker: its keys are the broker's "confluent.metadata.server." keys, less the
   * prefix ("confluent.metadata.server.db." keys keep it), and the broker's super users; its
   * role bindings are kept in PostgreSQL when a db.url is given, else in a topic of the
   * broker's cluster.
   */
  public static RbacApiApplication forBroker(Map<String, ?> brokerConfigs, String clusterId,
                                             int brokerId, Map<String, ?> clientConfigs,
                                             Object brokerAuthorizer) {
    // Copies prefixed keys: "confluent.metadata.server.listeners" becomes "listeners", while
    // "confluent.metadata.server.db.url" keeps its prefix; the db check has to come first because
    // db keys also start with the plain prefix.
    Map<String, Object> props = new HashMap<>();
    brokerConfigs.forEach((key, value) -> {
      if (key.startsWith(RbacApiAppConfig.METADATA_SERVER_PREFIX + "db.")) {
        props.put(key, value);
      } else if (key.startsWith(RbacApiAppConfig.METADATA_SERVER_PREFIX)) {
        props.put(key.substring(RbacApiAppConfig.METADATA_SERVER_PREFIX.length()), value);
      }
    });
    // An absent super users value becomes "", so the config and parsePrincipals always receive a
    // string.
    Object superUsers = brokerConfigs.get(RbacApiAppConfig.SUPER_USERS_CONFIG);
    props.put(RbacApiAppConfig.SUPER_USERS_CONFIG, superUsers == null ? "" : superUsers);
    RbacApiAppConfig config = new RbacApiAppConfig(props);
    // A db URL key among the copied keys selects the database store; otherwise role bindings live
    // in Kafka, reached with the client configs and broker id.
    AuthStore authStore = props.containsKey(DbAuthStore.URL_CONFIG) ? new DbAuthStore(props)
        : new KafkaAuthStore(clientConfigs, brokerId);
    RbacRoles roles = RbacRoles.loadDefaultPolicy(config.isCloud());
    RbacAuthorizer authorizer;
    // Reuses the broker's own RbacAuthorizer, so broker and MDS decide with one authorizer;
    // configureMds gives it the MDS roles and this store's cache.
    if (brokerAuthorizer instanceof RbacAuthorizer) {
      authorizer = (RbacAuthorizer) brokerAuthorizer;
      authorizer.configureMds(roles, authStore.authCache());
    } else {
      authorizer = new RbacAuthorizer(roles, authStore.authCache(),
          RbacAuthorizer.parsePrincipals(props.get(RbacApiAppConfig.SUPER_USERS_CONFIG).toString()));
    }
    // Hands the admin client a copy of clientConfigs rather than the caller's map.
    Map<String, Object> adminConfigs = new HashMap<>(clientConfigs);
    return new RbacApiApplication(config, authorizer, authStore, jwtProvider(config),
        userStore(config), clusterId, ConfluentAdmin.wrap(Admin.create(adminConfigs)));
  }

  /**
   * The token key of token.key.path: a key pair where logins of a user store get tokens, a
   * public key alone where tokens are only checked; null without a path.
   */
  public static JwtProvider jwtProvider(RbacApiAppConfig config) {
    // An empty token key path yields null, which makes configureSecurityHandler fall back to BASIC
    // authentication.
    String path = config.getString(RbacApiAppConfig.TOKEN_KEY_PATH_CONFIG);
    if (path.isEmpty()) {
      return null;
    }
    // Without a user store there are no logins to issue tokens for, so only the public key is
    // loaded to verify them.
    return "NONE".equals(config.getString(RbacApiAppConfig.USER_STORE_CONFIG))
        ? JwtProvider.forPublicKeyOnly(path) : JwtProvider.forKeyPair(path);
  }

  /**
   * The user store of BASIC logins: LDAP, or a FILE of "name: password" lines; null for NONE.
   */
  public static AuthenticateCallbackHandler userStore(RbacApiAppConfig config) {
    // NONE and any other value not matched below return null, leaving no user store.
    switch (config.getString(RbacApiAppConfig.USER_STORE_CONFIG)) {
      case "LDAP":
        return new LdapAuthenticateCallbackHandler(config.originals());
      case "FILE":
        Properties users = new Properties();
        String path = config.getString(RbacApiAppConfig.USER_STORE_FILE_PATH_CONFIG);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
          users.load(in);
        } catch (IOException e) {
          // Wraps the read failure in a ConfigException naming the key and path, so startup fails
          // as a config error.
          throw new ConfigException(RbacApiAppConfig.USER_STORE_FILE_PATH_CONFIG, path,
              "The user store file could not be read: " + e.getMessage());
        }
        Map<String, String> passwords = new HashMap<>();
        // Each property name is a user and its value the password; a line "user1: pw1" gives user1
        // the password pw1, since Properties accepts ':' as a separator.
        users.stringPropertyNames().forEach(name -> passwords.put(name, users.getProperty(name)));
        return MdsLoginService.passwordCallbackHandler(passwords);
      default:
        return null;
    }
  }

  /**
   * Starts the store of a broker's MDS once its HTTP server has bound to advertisedUrl.
   */
  public void startStore(String advertisedUrl) {
    // Only the Kafka store needs the advertised URL; a database store is started without it, and
    // any other store type is left alone.
    if (authStore instanceof KafkaAuthStore) {
      ((KafkaAuthStore) authStore).start(advertisedUrl);
    } else if (authStore instanceof DbAuthStore) {
      ((DbAuthStore) authStore).start();
    }
  }

  public void close() {
    authStore.close();
    internalAdminClient.close();
  }

  @Override
  public void setupResources(Configurable<?> resourceConfig, RestConfig appConfig) {
    // Flavor matrix: CP serves v1; CP_TRANSITIONAL serves v1 and v2alpha1; CC serves v2alpha1;
    // CC_V2_TRANSITIONAL serves v2alpha1, IAM v2, internal v1 and v2 authorize; CC_V2 serves the
    // last three. An unknown flavor registers none of them.
    String flavor = config.apiFlavor();
    if (flavor.equals("CP") || flavor.equals("CP_TRANSITIONAL")) {
      resourceConfig.register(new V1RbacResource(this));
    }
    if (flavor.equals("CP_TRANSITIONAL") || flavor.equals("CC")
        || flavor.equals("CC_V2_TRANSITIONAL")) {
      resourceConfig.register(new V2Alpha1RbacResource(this));
    }
    if (flavor.equals("CC_V2_TRANSITIONAL") || flavor.equals("CC_V2")) {
      resourceConfig.register(new IamV2Resource(this));
      resourceConfig.register(new InternalV1Resource(this));
    }
    // The prefix match covers both CC_V2 and CC_V2_TRANSITIONAL.
    if (flavor.startsWith("CC_V2")) {
      resourceConfig.register(new V2AuthorizeResource(this));
    }
    if (config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG)) {
      resourceConfig.register(new SwaggerFilesResource());
    }
  }

  @Override
  protected ObjectMapper getJsonMapper() {
    return objectMapper;
  }

  @Override
  protected ConstraintSecurityHandler createSecurityHandler() {
    // Adds one unauthenticated constraint per open path on top of the handler built by the
    // superclass.
    ConstraintSecurityHandler securityHandler = super.createSecurityHandler();
    for (String path : OPEN_PATHS) {
      Constraint open = new Constraint();
      open.setAuthenticate(false);
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setPathSpec(path);
      mapping.setConstraint(open);
      securityHandler.addConstraintMapping(mapping);
    }
    return securityHandler;
  }

  @Override
  protected void configureSecurityHandler(ServletContextHandler context) {
    // With NONE no security handler is installed, so requests carry no principal; caller then
    // returns null and every access check passes.
    String authMethod = config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG);
    if (RestConfig.AUTHENTICATION_METHOD_NONE.equals(authMethod)) {
      return;
    }
    MdsLoginService loginService = new MdsLoginService(
        config.getString(RestConfig.AUTHENTICATION_REALM_CONFIG), authenticateCallbackHandler);
    ConstraintSecurityHandler securityHandler = createSecurityHandler();
    // Without a token key, logins use plain BASIC; with one, a bearer authenticator verifies
    // tokens and uses the login service for user logins.
    securityHandler.setAuthenticator(jwtProvider == null ? new BasicAuthenticator()
        : new BearerAuthenticator(jwtProvider, loginService));
    securityHandler.setLoginService(loginService);
    context.setSecurityHandler(securityHandler);
  }

  @Override
  protected void configurePreResourceHandling(ServletContextHandler context) {
    // The filter runs on every path, for direct requests only, not for forwards or error
    // dispatches.
    context.addFilter(new FilterHolder(new WriteForwardingFilter(authStore)), "/*",
        EnumSet.of(DispatcherType.REQUEST));
  }

  public RbacApiAppConfig config() {
    return config;
  }

  public Authorizer authorizer() {
    return authorizer;
  }

  public AuthStore authStore() {
    return authStore;
  }

  public JwtProvider jwtProvider() {
    return jwtProvider;
  }

  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  public String metadataClusterId() {
    return metadataClusterId;
  }

  public ClusterRegistryService clusterRegistryService() {
    return clusterRegistryService;
  }

  /**
   * The scope an MdsScope names: its own scope, or that of its cluster in the registry.
   */
  public Scope resolveScope(MdsScope mdsScope) {
    // A scope given inline is used as is; only a cluster name is looked up in the registry, and an
    // unknown name gives 404.
    if (mdsScope.clusterName() == null) {
      return mdsScope.scope();
    }
    ClusterInfo cluster = clusterRegistryService.cluster(mdsScope.clusterName());
    if (cluster == null) {
      throw new NotFoundException("No cluster found for cluster name " + mdsScope.clusterName());
    }
    return cluster.scope();
  }

  /**
   * The resource that stands for a scope itself, on which role bindings without resources
   * are managed: "Cluster" named "kafka-cluster" at a Kafka cluster, "Organization" at an
   * organization, and so on.
   */
  public ResourcePattern scopeResource(Scope scope) {
    String type;
    String name;
    // A scope with clusters is named by its cluster type; a connect cluster, for example, gives a
    // ConnectCluster resource named "connect-cluster", and an unmapped type gives "Cluster".
    if (!scope.clusters().isEmpty()) {
      name = ClusterRegistryService.clusterType(scope);
      type = SCOPE_RESOURCE_TYPES.getOrDefault(name, "Cluster");
    } else {
      // A scope without clusters is named by the last path element, or "root" for an empty path,
      // and typed by its binding scope; if the binding scope is "environment", path [org1, env1]
      // gives Environment named env1.
      name = scope.path().isEmpty() ? "root" : scope.path().get(scope.path().size() - 1);
      type = SCOPE_RESOURCE_TYPES.getOrDefault(scope.bindingScope(), "Root");
    }
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }

  public void setAuditLogProvider(ConfluentAuditLogProvider auditLogProvider) {
    this.auditLogProvider = auditLogProvider;
  }

  /**
   * Decides an authorize request and writes the decisions to the audit log, if there is one.
   */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions, String requestId) {
    // The decision is made first and the audit log records it with the request id; nothing is
    // logged while no provider is set.
    List<AuthorizeResult> results = authorizer.authorize(principal, host, actions);
    if (auditLogProvider != null) {
      auditLogProvider.logAuthorization(requestId, principal, actions, results);
    }
    return results;
  }

  /**
   * The caller's principal, or null when the MDS authenticates nobody.
   */
  public KafkaPrincipal caller(SecurityContext securityContext) {
    Principal principal = securityContext.getUserPrincipal();
    // A missing principal stays null and a KafkaPrincipal passes through; any other principal,
    // such as one from a BASIC login, is rewrapped as a User with the same name.
    if (principal == null || principal instanceof KafkaPrincipal) {
      return (KafkaPrincipal) principal;
    }
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, principal.getName());
  }

  /**
   * Throws 403 unless the caller may perform every action. Without authentication all
   * callers may.
   */
  public void checkAccess(SecurityContext securityContext, List<Action> actions) {
    if (!isAllowed(securityContext, actions)) {
      throw new ForbiddenException(
          "User " + caller(securityContext) + " is not allowed to do this");
    }
  }

  /**
   * True if the caller may perform every action; without authentication all callers may.
   */
  public boolean isAllowed(SecurityContext securityContext, List<Action> actions) {
    KafkaPrincipal caller = caller(securityContext);
    // The host is passed as "", and an empty action list is allowed, since allMatch holds on no
    // elements.
    return caller == null || authorizer.authorize(caller, "", actions).stream()
        .allMatch(result -> result == AuthorizeResult.ALLOWED);
  }

  /**
   * The actions to check for access (operation) to the patterns at the scope, or to the scope
   * itself (its scopeResource) when there are no patterns.
   */
  public List<Action> accessActions(Scope scope, Collection<ResourcePattern> patterns,
                                    Operation operation) {
    // No patterns means one action on the scope's own resource; for example a Kafka scope checks
    // operation on the Cluster resource "kafka-cluster".
    if (patterns == null || patterns.isEmpty()) {
      return Collections.singletonList(new Action(scope, scopeResource(scope), operation));
    }
    return patterns.stream().map(pattern -> new Action(scope, pattern, operation))
        .collect(Collectors.toList());
  }

  /**
   * True if the principal has a role binding at, above or within the scope.
   */
  public boolean isVisible(KafkaPrincipal principal, Scope scope) {
    // The check of ALL operations on ALL resource types with a wildcard name at the scope lets
    // super users and broad grants through without scanning bindings; a null principal is also
    // visible.
    if (principal == null || authorizer.authorize(principal, "", Collections.singletonList(
        new Action(scope, new ResourceType(RbacRoles.ALL), ResourcePattern.WILDCARD_RESOURCE,
            new Operation(RbacRoles.ALL)))).get(0)
        == AuthorizeResult.ALLOWED) {
      return true;
    }
    for (RoleBinding binding : authStore.authCache().roleBindings(principal)) {
      // Containment is tested both ways, so a binding counts when it sits above the scope or
      // anywhere inside it.
      if (scope.containsScope(binding.scope()) || binding.scope().containsScope(scope)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    // This is the only key the Kafka dynamic config machinery will offer to
    // validateReconfiguration and reconfigure.
    return Collections.singleton(RbacApiAppConfig.CLUSTER_REGISTRY_FULL_CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) {
    // A removed key (null) has nothing to parse; otherwise the value is parsed into a discarded
    // service with no admin client, and any exception it throws rejects the change before
    // reconfigure runs.
    Object value = configs.get(RbacApiAppConfig.CLUSTER_REGISTRY_FULL_CONFIG);
    if (value != null) {
      new ClusterRegistryService(value.toString(), objectMapper, null);
    }
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    Object value = configs.get(RbacApiAppConfig.CLUSTER_REGISTRY_FULL_CONFIG);
    // Null is passed on when the key is deleted, and the test expects the registry to list no
    // clusters afterwards.
    clusterRegistryService.reconfigure(value == null ? null : value.toString());
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
