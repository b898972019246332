// Stand-in for ConfluentCloudCrnAuthority of Confluent's CRN library, written for this project.
package io.confluent.crn;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;

/**
 * Reads and writes the CRNs of Confluent Cloud. Path elements before the first cluster
 * element (organization, environment, cloud-cluster) make the scope's path; kafka=, ksql=,
 * connect= and schema-registry= its clusters; one element after them (topic=orders) the
 * resource pattern, PREFIXED when its name ends in '*' ("*" alone is the literal wildcard).
 */
public class ConfluentCloudCrnAuthority {

  public static final String AUTHORITY = "confluent.cloud";
  private static final String PREFIX = "crn://" + AUTHORITY + "/";
  private static final Map<String, String> CLUSTER_TYPES = Map.of("kafka", "kafka-cluster",
      "ksql", "ksql-cluster", "connect", "connect-cluster",
      "schema-registry", "schema-registry-cluster");

  /** The cache size is accepted for compatibility; parsing is cheap, so nothing is cached. */
  public ConfluentCloudCrnAuthority(int cacheSize) {
  }

  /** The CRN of a string; crn://confluent.cloud/ alone names the root scope. */
  public ConfluentResourceName canonicalCrn(String crn) throws CrnSyntaxException {
    if (crn == null || !crn.startsWith(PREFIX)) {
      throw new CrnSyntaxException(crn, "a CRN starts with " + PREFIX);
    }
    List<ConfluentResourceName.Element> elements = new ArrayList<>();
    String path = crn.substring(PREFIX.length());
    for (String part : path.isEmpty() ? new String[0] : path.split("/", -1)) {
      int eq = part.indexOf('=');
      if (eq <= 0 || eq == part.length() - 1) {
        throw new CrnSyntaxException(crn, "element '" + part + "' is not type=name");
      }
      elements.add(new ConfluentResourceName.Element(part.substring(0, eq),
          part.substring(eq + 1)));
    }
    return new ConfluentResourceName(AUTHORITY, elements);
  }

  /** The CRN of a scope, and of a resource pattern in it when the pattern is not null. */
  public ConfluentResourceName canonicalCrn(Scope scope, ResourcePattern pattern) {
    List<ConfluentResourceName.Element> elements = new ArrayList<>();
    for (String part : scope.path()) {
      int eq = part.indexOf('=');
      elements.add(new ConfluentResourceName.Element(eq < 0 ? part : part.substring(0, eq),
          eq < 0 ? "" : part.substring(eq + 1)));
    }
    scope.clusters().forEach((type, id) -> elements.add(new ConfluentResourceName.Element(
        type.replaceFirst("-cluster$", ""), id)));
    if (pattern != null) {
      String name = pattern.name() + (pattern.patternType() == PatternType.PREFIXED ? "*" : "");
      elements.add(new ConfluentResourceName.Element(
          pattern.resourceType().name().replaceAll("([a-z0-9])([A-Z])", "$1-$2")
              .toLowerCase(Locale.ROOT),
          name));
    }
    return new ConfluentResourceName(AUTHORITY, elements);
  }

  public ScopedResourcePattern resolveScopePattern(ConfluentResourceName crn)
      throws CrnSyntaxException {
    List<String> path = new ArrayList<>();
    Map<String, String> clusters = new LinkedHashMap<>();
    ResourcePattern pattern = null;
    for (ConfluentResourceName.Element element : crn.elements()) {
      String clusterType = CLUSTER_TYPES.get(element.type());
      if (pattern != null) {
        throw new CrnSyntaxException(crn.toString(), "nothing may follow the resource");
      } else if (clusterType != null) {
        clusters.put(clusterType, element.name());
      } else if (clusters.isEmpty()) {
        path.add(element.type() + "=" + element.name());
      } else {
        pattern = pattern(element);
      }
    }
    return new ScopedResourcePattern(new Scope(path, clusters), pattern);
  }

  private static ResourcePattern pattern(ConfluentResourceName.Element element) {
    StringBuilder type = new StringBuilder();
    for (String word : element.type().split("-")) {
      if (!word.isEmpty()) {
        type.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }
    String name = element.name();
    boolean prefixed = name.length() > 1 && name.endsWith("*");
    return new ResourcePattern(type.toString(), prefixed ? name.substring(0, name.length() - 1)
        : name, prefixed ? PatternType.PREFIXED : PatternType.LITERAL);
  }

  /** The scope a CRN names, and its resource pattern (null for a scope alone). */
  public record ScopedResourcePattern(Scope scope, ResourcePattern resourcePattern) {
  }
}
