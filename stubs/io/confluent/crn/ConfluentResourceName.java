// Stand-in for ConfluentResourceName of Confluent's CRN library, written for this project.
package io.confluent.crn;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A Confluent resource name: an authority and a path of type=name elements, such as
 * crn://confluent.cloud/organization=o1/environment=e1/cloud-cluster=lkc1.
 */
public class ConfluentResourceName {

  private final String authority;
  private final List<Element> elements;

  public ConfluentResourceName(String authority, List<Element> elements) {
    this.authority = authority;
    this.elements = List.copyOf(elements);
  }

  public String authority() {
    return authority;
  }

  public List<Element> elements() {
    return elements;
  }

  /** The type of the last element, such as "cloud-cluster"; null for the root. */
  public String resourceType() {
    return elements.isEmpty() ? null : elements.get(elements.size() - 1).type();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ConfluentResourceName && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /** The canonical form, crn://authority/type=name/... */
  @Override
  public String toString() {
    return "crn://" + authority + "/" + elements.stream().map(e -> e.type() + "=" + e.name())
        .collect(Collectors.joining("/"));
  }

  /** One type=name element of the path. */
  public record Element(String type, String name) {
  }
}
