// Stand-in for CrnSyntaxException of Confluent's CRN library, written for this project.
package io.confluent.crn;

/** A string that is not a well-formed Confluent resource name. */
public class CrnSyntaxException extends Exception {

  public CrnSyntaxException(String crn, String reason) {
    super("Invalid CRN '" + crn + "': " + reason);
  }
}
