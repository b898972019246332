package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Payload;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;

/**
 * Bean-validation checks of the values of v1 requests: one holder class per kind of value,
 * validated with {@link #validate(Object...)}; each invalid holder gives exactly one violation.
 */
public final class V1ValidationUtil {

  public static final String KAFKA_CLUSTER = Scope.KAFKA_CLUSTER_TYPE;
  public static final String CONNECT_CLUSTER = "connect-cluster";
  public static final String KSQL_CLUSTER = "ksql-cluster";
  public static final String SCHEMA_REGISTRY_CLUSTER = "schema-registry-cluster";

  public static final String EMPTY_SCOPE = "Invalid Scope : Empty Scope. Check format.";
  public static final String SCOPE_IS_EMPTY = "Invalid Scope : Scope is empty. Check format.";
  public static final String CLUSTERS_AND_NAME = "Invalid Scope : either 'clusters' map or "
      + "'clusterName' should be specified but not both. Check format.";
  public static final String TOO_MANY_CLUSTERS =
      "Invalid Scope : clusters should only contain one or two cluster id keys";
  public static final String CLUSTERS_NEED_KAFKA =
      "Invalid Scope : clusters must contain a kafka-cluster id and at most one other cluster id";

  /**
   * The only keys a scope's clusters map may have.
   */
  private static final Set<String> CLUSTER_TYPES = new HashSet<>(
      Arrays.asList(KAFKA_CLUSTER, CONNECT_CLUSTER, KSQL_CLUSTER, SCHEMA_REGISTRY_CLUSTER));
  /** The resource types that belong to a cluster other than Kafka; all others are Kafka's. */
  private static final Map<String, String> RESOURCE_CLUSTER_TYPES = Map.of(
      "KsqlCluster", KSQL_CLUSTER, "Connector", CONNECT_CLUSTER,
      "ConnectCluster", CONNECT_CLUSTER, "Subject", SCHEMA_REGISTRY_CLUSTER,
      "SchemaRegistryCluster", SCHEMA_REGISTRY_CLUSTER);
  /** The resource types of whole clusters, and the one literal name their patterns may have. */
  private static final Map<String, String> CLUSTER_RESOURCE_NAMES = Map.of(
      "Cluster", KAFKA_CLUSTER, "KsqlCluster", KSQL_CLUSTER,
      "ConnectCluster", CONNECT_CLUSTER, "SchemaRegistryCluster", SCHEMA_REGISTRY_CLUSTER);
  /**
   * Kafka's own limit on topic names; the other resource names here use it too.
   */
  private static final int MAX_NAME_LENGTH = 249;
  private static final Pattern TOPIC_NAME =
      Pattern.compile("[a-zA-Z0-9._-]{1," + MAX_NAME_LENGTH + "}");

  private V1ValidationUtil() {
  }

  /**
   * Validates the holders in turn; at the first one with violations, throws a
   * ConstraintViolationException whose message is that violation's message.
   */
  public static void validate(Object... holders) {
    for (Object holder : holders) {
      // A null holder is skipped, not invalid. A holder wrapping a null value is checked and
      // reports its own error.
      if (holder == null) {
        continue;
      }
      Set<ConstraintViolation<Object>> violations = Shared.VALIDATOR.validate(holder);
      if (!violations.isEmpty()) {
        // Each holder class has one class-level constraint, so its only violation is the first.
        String message = violations.iterator().next().getMessage();
        throw new ConstraintViolationException(message, violations);
      }
    }
  }

  /**
   * The error of a scope, or null if it is well formed.
   */
  public static String scopeError(MdsScope scope) {
    return scope == null ? EMPTY_SCOPE
        : scopeError(scope.clusterName(), scope.path(), scope.clusters());
  }

  /**
   * The error of a scope, or null if it is well formed.
   */
  public static String scopeError(Scope scope) {
    // A Scope has no clusterName, so CLUSTERS_AND_NAME cannot occur for it.
    return scope == null ? EMPTY_SCOPE : scopeError(null, scope.path(), scope.clusters());
  }

  private static String scopeError(String clusterName, List<String> path,
                                   Map<String, String> clusters) {
    // The checks run in order and the first failure is returned. For example, {"ksql-cluster":"k"}
    // fails with CLUSTERS_NEED_KAFKA. {"kafka-cluster":"a","ksql-cluster":"k"} passes, and so does
    // a path without clusters.
    if (clusterName != null && !clusters.isEmpty()) {
      return CLUSTERS_AND_NAME;
    }
    if (clusterName == null && clusters.isEmpty() && path.isEmpty()) {
      return SCOPE_IS_EMPTY;
    }
    if (clusters.size() > 2) {
      return TOO_MANY_CLUSTERS;
    }
    for (String type : clusters.keySet()) {
      if (!CLUSTER_TYPES.contains(type)) {
        return "Invalid Scope : unknown cluster type '" + type + "', clusters must contain a "
            + "kafka-cluster id and at most one other cluster id (connect-cluster, ksql-cluster "
            + "or schema-registry-cluster)";
      }
    }
    return clusters.isEmpty() || clusters.containsKey(KAFKA_CLUSTER) ? null : CLUSTERS_NEED_KAFKA;
  }

  /**
   * The cluster type of the clusters of a scope: the one other than Kafka if there is one, else
   * kafka-cluster; null if there are no clusters.
   */
  public static String clusterType(Map<String, String> clusters) {
    // On a valid scope there is at most one non-Kafka key. On an unchecked map, the first such key
    // in iteration order is returned.
    for (String type : clusters.keySet()) {
      if (!KAFKA_CLUSTER.equals(type)) {
        return type;
      }
    }
    return clusters.isEmpty() ? null : KAFKA_CLUSTER;
  }

  /**
   * Reports an error (if not null) as the only violation, in place of the default message;
   * returns whether the value is valid.
   */
  public static boolean report(ConstraintValidatorContext context, String error) {
    if (error == null) {
      return true;
    }
    // Escapes the characters that message templates treat as special, so the error is shown
    // literally: "{x}" is not interpolated. Backslashes go first so the escapes added after are
    // not doubled.
    String template = error.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")
        .replace("$", "\\$");
    // Without this the default "Invalid value" message would be reported alongside the error.
    context.disableDefaultConstraintViolation();
    context.buildConstraintViolationWithTemplate(template).addConstraintViolation();
    return false;
  }

  private static RbacRoles roles() {
    return CpRoles.ROLES;
  }

  /** The validator, built on first use. */
  private static final class Shared {
    /**
     * Holder-class idiom: the factory is built on first validation, and class initialization makes
     * that happen once across threads.
     */
    static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
  }

  /** The Confluent Platform role definitions, loaded on first use. */
  private static final class CpRoles {
    static final RbacRoles ROLES = RbacRoles.loadDefaultPolicy(false);
  }

  /** The value of a holder is valid: each holder class has its own check, below. */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Constraint(validatedBy = ValidHolder.HolderValidator.class)
  public @interface ValidHolder {
    String message() default "Invalid value";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class HolderValidator implements ConstraintValidator<ValidHolder, Holder> {
      @Override
      public boolean isValid(Holder holder, ConstraintValidatorContext context) {
        return report(context, holder.error());
      }
    }
  }

  /** A value to validate; error() is null when it is valid. */
  @ValidHolder
  public abstract static class Holder {
    abstract String error();
  }

  public static class ScopeHolder extends Holder {
    private final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }

    @Override
    String error() {
      return scopeError(scope);
    }
  }

  public static class MdsScopeHolder extends Holder {
    private final MdsScope scope;

    public MdsScopeHolder(MdsScope scope) {
      this.scope = scope;
    }

    @Override
    String error() {
      return scopeError(scope);
    }
  }

  public static class OperationHolder extends Holder {
    private final Operation operation;

    public OperationHolder(Operation operation) {
      this.operation = operation;
    }

    @Override
    String error() {
      // An operation is valid only if some loaded role definition names it.
      return operation != null && roles().operations().contains(operation.name())
          ? null : "Invalid operation";
    }
  }

  public static class ResourceTypeHolder extends Holder {
    private final ResourceType resourceType;

    public ResourceTypeHolder(ResourceType resourceType) {
      this.resourceType = resourceType;
    }

    @Override
    String error() {
      return resourceType != null && roles().resourceTypes().contains(resourceType.name())
          ? null : "Invalid resource type";
    }
  }

  public static class RoleHolder extends Holder {
    private final Role role;

    public RoleHolder(Role role) {
      this.role = role;
    }

    @Override
    String error() {
      // The role must be defined in the loaded role definitions, looked up by name.
      return role != null && role.name() != null && roles().role(role.name()) != null
          ? null : "Invalid role name";
    }
  }

  /** A principal "Type:name" with a type and a name. */
  public static class PrincipalHolder extends Holder {
    private final String principal;

    public PrincipalHolder(String principal) {
      this.principal = principal;
    }

    @Override
    String error() {
      // The first colon splits type and name. "User:alice" and "User:a:b" are valid. ":alice",
      // "User:" and "User" are not.
      int colon = principal == null ? -1 : principal.indexOf(':');
      return colon > 0 && colon < principal.length() - 1 ? null : "Invalid principal";
    }
  }

  /** A pattern type a role binding may use: LITERAL or PREFIXED. */
  public static class PatternTypeHolder extends Holder {
    private final PatternType patternType;

    public PatternTypeHolder(PatternType patternType) {
      this.patternType = patternType;
    }

    @Override
    String error() {
      // Every other pattern type, and null, is rejected.
      return patternType == PatternType.LITERAL || patternType == PatternType.PREFIXED
          ? null : "Invalid pattern type";
    }
  }

  /** A resource pattern with a name its resource type allows. */
  public static class ResourcePatternHolder extends Holder {
    private final ResourcePattern pattern;

    public ResourcePatternHolder(ResourcePattern pattern) {
      this.pattern = pattern;
    }

    @Override
    String error() {
      if (pattern == null) {
        return "Invalid resource pattern : none given";
      }
      String type = pattern.resourceType().name();
      String name = pattern.name();
      // Non-null only for the whole-cluster resource types.
      String clusterName = CLUSTER_RESOURCE_NAMES.get(type);
      if (name.isEmpty()) {
        return "Invalid resource pattern : the name must not be empty";
      } else if (clusterName != null) {
        // A whole-cluster pattern names the cluster type itself. For example, a Cluster pattern
        // must be LITERAL "kafka-cluster", and PREFIXED is rejected.
        return clusterName.equals(name) && pattern.patternType() == PatternType.LITERAL ? null
            : "Invalid resource pattern : a " + type + " pattern must be LITERAL '"
            + clusterName + "'";
      } else if ("Topic".equals(type)) {
        // "*" is accepted for topics even though it is outside the allowed characters.
        boolean valid = ResourcePattern.WILDCARD_RESOURCE.equals(name)
            || TOPIC_NAME.matcher(name).matches();
        return valid ? null : "Invalid resource pattern : a topic name is '*' or up to "
            + MAX_NAME_LENGTH + " characters of a-z, A-Z, 0-9, '.', '_' and '-'";
      }
      // Any other resource type accepts any pattern type, with only length and control characters
      // checked.
      return name.length() <= MAX_NAME_LENGTH && name.chars().noneMatch(Character::isISOControl)
          ? null : "Invalid resource pattern : a name is up to " + MAX_NAME_LENGTH
          + " characters without control characters";
    }
  }

  /** A role that exists and whose policies name the resource type. */
  public static class RoleResourceTypeHolder extends Holder {
    private final String roleName;
    private final String resourceType;

    public RoleResourceTypeHolder(String roleName, String resourceType) {
      this.roleName = roleName;
      this.resourceType = resourceType;
    }

    @Override
    String error() {
      Role role = roleName == null ? null : roles().role(roleName);
      if (role != null && resourceType != null) {
        for (AccessPolicy policy : role.flatAccessPolicies()) {
          for (AccessPolicy.ResourceOperations ops : policy.allowedOperations()) {
            // A policy on RbacRoles.ALL covers every resource type.
            if (resourceType.equals(ops.resourceType())
                || RbacRoles.ALL.equals(ops.resourceType())) {
              return null;
            }
          }
        }
      }
      return "Invalid role resource type binding";
    }
  }

  /** A resource type that belongs to the cluster type of the scope. */
  public static class ScopeResourceTypeHolder extends Holder {
    private final MdsScope scope;
    private final ResourceType resourceType;

    public ScopeResourceTypeHolder(MdsScope scope, ResourceType resourceType) {
      this.scope = scope;
      this.resourceType = resourceType;
    }

    @Override
    String error() {
      String clusterType = scope == null ? null : clusterType(scope.clusters());
      // With no clusters, an unknown type or no resource type, this check passes and leaves the
      // error to the scope or resource-type checks.
      if (clusterType == null || !CLUSTER_TYPES.contains(clusterType) || resourceType == null) {
        return null;
      }
      String type = resourceType.name();
      // Types missing from RESOURCE_CLUSTER_TYPES belong to kafka-cluster. For example, Topic in a
      // ksql-cluster scope is rejected, while KsqlCluster there is accepted.
      return clusterType.equals(RESOURCE_CLUSTER_TYPES.getOrDefault(type, KAFKA_CLUSTER))
          ? null : "Invalid scope resource type binding with cluster type : " + clusterType
          + " and resource type : " + type;
    }
  }
}
