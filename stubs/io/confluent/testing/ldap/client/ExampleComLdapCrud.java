// Stand-in for Confluent's test library (io.confluent.testing), written for this project.
package io.confluent.testing.ldap.client;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Adds users as {@code uid=<name>,ou=users,dc=example,dc=com} (inetOrgPerson) over JNDI, bound as
 * {@code uid=admin,ou=system}.
 */
public class ExampleComLdapCrud implements LdapCrud {

  private static final String USERS_DN = "ou=users,dc=example,dc=com";

  private final int ldapPort;

  /** Talks to {@code ldap://localhost:<ldapPort>}. */
  public ExampleComLdapCrud(int ldapPort) {
    this.ldapPort = ldapPort;
  }

  /**
   * Adds the user, or does nothing if it exists. Names with '/', '+' or '\' are refused with an
   * {@link IllegalArgumentException}; LDAP failures come as {@link RuntimeException}.
   */
  @Override
  public void createUser(String name, String password) {
    if (name.indexOf('/') >= 0 || name.indexOf('+') >= 0 || name.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("User name not supported by the test LDAP: " + name);
    }
    BasicAttribute objectClass = new BasicAttribute("objectClass");
    objectClass.add("top");
    objectClass.add("person");
    objectClass.add("organizationalPerson");
    objectClass.add("inetOrgPerson");
    Attributes attributes = new BasicAttributes(true);
    attributes.put(objectClass);
    attributes.put("uid", name);
    attributes.put("cn", name);
    attributes.put("sn", name);
    attributes.put("userPassword", password);
    DirContext context = null;
    try {
      // An LdapName (not a String) so JNDI does not read '/' or '\' as composite-name syntax.
      LdapName dn = new LdapName(USERS_DN);
      dn.add(new Rdn("uid", name));
      context = new InitialDirContext(adminEnvironment());
      context.createSubcontext(dn, attributes).close();
    } catch (NameAlreadyBoundException e) {
      // already there: keep it
    } catch (NamingException e) {
      throw new RuntimeException("Could not create LDAP user " + name, e);
    } finally {
      closeQuietly(context);
    }
  }

  private Hashtable<String, Object> adminEnvironment() {
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldapPort);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    return env;
  }

  private static void closeQuietly(DirContext context) {
    if (context != null) {
      try {
        context.close();
      } catch (NamingException e) {
        // ignore
      }
    }
  }
}
