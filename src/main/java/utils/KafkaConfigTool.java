/*
 * Builds the named RbacClusters.Config variants: each starts from a new Config with a broker user
 * and adds string overrides. Richer variants extend simpler ones: ldapWithTokens on justLDAPv1,
 * the listener form on ldapWithTokens, and the two-node form on that. Overrides are kept by key
 * and applied after the Config defaults, so a later override of the same key wins, as BEARER
 * replaces BASIC. applyCloudDbConfig and minimizeBackgroundServices change a given config in place
 * and only take effect if called before the cluster starts, when brokerConfig() is read. Key and
 * user files are temp files removed at JVM exit.
 */
package utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The named metadata cluster configs of the tests.
 */
public class KafkaConfigTool {

  /**
   * Prefix of the MDS keys. MDS + "listeners" is the same key Config sets by default, so
   * overriding it replaces the any-port default.
   */
  private static final String MDS = "confluent.metadata.server.";

  /** Paths of a token key pair PEM and of its public key PEM. */
  public static class TokenPemFiles {
    /**
     * Absolute paths, as tempFile returns them.
     */
    public String tokenKeyPair;
    public String tokenPublicKey;
  }

  /**
   * Same broker user as Config's own default.
   */
  public static RbacClusters.Config noAuth() {
    return noAuth("kafka");
  }

  /** An MDS that authenticates nobody. */
  public static RbacClusters.Config noAuth(String brokerUser) {
    return new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList())
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "NONE");
  }

  public static RbacClusters.Config justHash(String superUser, String... users) {
    // With no extra users, only the super user gets a login line.
    return justHash(superUser, Arrays.asList(users));
  }

  /** BASIC logins checked against a user file; every password is the user's name. */
  public static RbacClusters.Config justHash(String superUser, List<String> users) {
    // The set drops repeats and keeps first-seen order, so justHash("alice", "bob", "alice")
    // writes "alice: alice" then "bob: bob".
    Set<String> names = new LinkedHashSet<>();
    names.add(superUser);
    names.addAll(users);
    StringBuilder lines = new StringBuilder();
    names.forEach(name -> lines.append(name).append(": ").append(name).append('\n'));
    // The user file path is an absolute temp path deleted at JVM exit.
    return new RbacClusters.Config()
        .users(superUser, users)
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BASIC")
        .overrideMetadataBrokerConfig(MDS + "user.store", "FILE")
        .overrideMetadataBrokerConfig(MDS + "user.store.file.path",
            tempFile("users-", ".properties", lines.toString()));
  }

  /** BASIC logins checked against the example.com test LDAP server. */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String superUser) {
    return new RbacClusters.Config()
        .users(superUser, Collections.emptyList())
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BASIC")
        .overrideMetadataBrokerConfig(MDS + "user.store", "LDAP")
        .overrideMetadataBrokerConfig(MDS + "ldap.java.naming.provider.url",
            "ldap://localhost:" + ldapPort + "/dc=example,dc=com")
        .overrideMetadataBrokerConfig(MDS + "ldap.java.naming.security.principal",
            "uid=admin,ou=system")
        .overrideMetadataBrokerConfig(MDS + "ldap.java.naming.security.credentials", "secret")
        .overrideMetadataBrokerConfig(MDS + "ldap.java.naming.security.authentication", "simple")
        .overrideMetadataBrokerConfig(MDS + "ldap.group.name.attribute", "cn")
        .overrideMetadataBrokerConfig(MDS + "ldap.group.member.attribute.pattern",
            "uid=(.*),ou=users,dc=example,dc=com");
  }

  /** LDAP logins plus bearer tokens signed with a fresh key pair. */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String superUser) {
    // Re-putting authentication.method turns BASIC into BEARER while the LDAP user store keys
    // stay. Only the key pair path of the fresh files is configured.
    return justLDAPv1(ldapPort, superUser)
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BEARER")
        .overrideMetadataBrokerConfig(MDS + "token.key.path", createTokenPemFiles().tokenKeyPair);
  }

  /**
   * As ldapWithTokens, with the MDS on 8090 and SASL_PLAINTEXT Kafka listeners EXTERNAL=base,
   * INTERNAL=base+1 where superUser logs in with SCRAM-SHA-256, password superUser + "-secret".
   */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String superUser,
                                                   int kafkaListenerPortBase) {
    // For superUser "admin" the password is "admin-secret". The same pair goes into the JAAS line
    // and the SCRAM credential below, so they must stay in step.
    String password = superUser + "-secret";
    String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
        + superUser + "\" password=\"" + password + "\";";
    // With base 9092, EXTERNAL is 9092 and INTERNAL 9093. CONTROLLER stays PLAINTEXT, and one JAAS
    // line serves both listeners and the metadata client.
    return ldapWithTokens(ldapPort, superUser)
        .overrideMetadataBrokerConfig("listeners", "EXTERNAL://localhost:" + kafkaListenerPortBase
            + ",INTERNAL://localhost:" + (kafkaListenerPortBase + 1))
        .overrideMetadataBrokerConfig(MDS + "listeners", "http://0.0.0.0:8090")
        .overrideMetadataBrokerConfig("listener.security.protocol.map",
            "EXTERNAL:SASL_PLAINTEXT,INTERNAL:SASL_PLAINTEXT,CONTROLLER:PLAINTEXT")
        .overrideMetadataBrokerConfig("sasl.enabled.mechanisms", "SCRAM-SHA-256")
        .overrideMetadataBrokerConfig("sasl.mechanism.inter.broker.protocol", "SCRAM-SHA-256")
        .overrideMetadataBrokerConfig("listener.name.internal.scram-sha-256.sasl.jaas.config", jaas)
        .overrideMetadataBrokerConfig("listener.name.external.scram-sha-256.sasl.jaas.config", jaas)
        .overrideMetadataBrokerConfig("confluent.metadata.security.protocol", "SASL_PLAINTEXT")
        .overrideMetadataBrokerConfig("confluent.metadata.sasl.mechanism", "SCRAM-SHA-256")
        .overrideMetadataBrokerConfig("confluent.metadata.sasl.jaas.config", jaas)
        .overrideMetadataBrokerConfig(EmbeddedKafkaCluster.SCRAM_CONFIG,
            "SCRAM-SHA-256=[name=" + superUser + ",password=" + password + "]");
  }

  public static RbacClusters.Config ldapWithTokensTwoNodes(int ldapPort, String superUser) {
    // Both brokers start from one Config, so they share the same token key file and LDAP settings.
    return ldapWithTokens(ldapPort, superUser).metadataBrokers(2);
  }

  /** A cloud (CC_V2) MDS that checks bearer tokens with the key at tokenKeyPath; port 0 = any. */
  public static RbacClusters.Config actualCloudConfig(String superUser, int port,
                                                      String tokenKeyPath) {
    // Sets no user store keys, unlike the LDAP variants. tokenKeyPath can come from
    // createTokenPemFiles().tokenKeyPair.
    return new RbacClusters.Config()
        .users(superUser, Collections.emptyList())
        .overrideMetadataBrokerConfig(MDS + "listeners", "http://0.0.0.0:" + port)
        .overrideMetadataBrokerConfig(MDS + "api.flavor", "CC_V2")
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BEARER")
        .overrideMetadataBrokerConfig(MDS + "token.key.path", tokenKeyPath);
  }

  /**
   * A cloud MDS in the given flavor on mdsPort, LDAP logins, its audit log on the Kafka cluster
   * at auditLogKafkaPort; Kafka listeners EXTERNAL=base, INTERNAL=base+1 (any ports for -1).
   */
  public static RbacClusters.Config cloudLdap(int ldapPort, int mdsPort, String superUser,
                                              String apiFlavor, int kafkaListenerPortBase,
                                              int auditLogKafkaPort) {
    RbacClusters.Config config = justLDAPv1(ldapPort, superUser)
        .overrideMetadataBrokerConfig(MDS + "listeners", "http://0.0.0.0:" + mdsPort)
        .overrideMetadataBrokerConfig(MDS + "api.flavor", apiFlavor)
        .overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "true")
        .overrideMetadataBrokerConfig(
            "confluent.security.event.logger.exporter.kafka.bootstrap.servers",
            "localhost:" + auditLogKafkaPort);
    // A negative base, such as -1, leaves the Kafka listeners key unset.
    if (kafkaListenerPortBase >= 0) {
      config.overrideMetadataBrokerConfig("listeners", "EXTERNAL://localhost:"
          + kafkaListenerPortBase + ",INTERNAL://localhost:" + (kafkaListenerPortBase + 1));
    }
    return config;
  }

  /** Keeps the MDS's role bindings in the test bed's PostgreSQL database. */
  public static void applyCloudDbConfig(RbacClusters.Config config, PostgresDbTestBed db) {
    // Call db.setupDb() or setupDBAndForcePort5432() first: before that, its database name is null
    // and the URL names a database "null". The auth cache TTL is set to 0 ms.
    config.overrideMetadataBrokerConfig(MDS + "db.url", db.getDbUrl())
        .overrideMetadataBrokerConfig(MDS + "db.username", db.getDbUser())
        .overrideMetadataBrokerConfig(MDS + "db.password", db.getDbPass())
        .overrideMetadataBrokerConfig(MDS + "db.auth.cache.ttl.ms", "0");
  }

  /** Fewer broker threads and no log cleaner. */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    // Lowers thread counts for test brokers. Each value is put as an override, so a later override
    // of the same key replaces it.
    config.overrideMetadataBrokerConfig("num.network.threads", "1")
        .overrideMetadataBrokerConfig("num.io.threads", "2")
        .overrideMetadataBrokerConfig("background.threads", "2")
        .overrideMetadataBrokerConfig("num.recovery.threads.per.data.dir", "1")
        .overrideMetadataBrokerConfig("num.replica.fetchers", "1")
        .overrideMetadataBrokerConfig("log.cleaner.enable", "false");
  }

  /** A fresh RSA key pair in two temp PEM files. */
  public static TokenPemFiles createTokenPemFiles() {
    TokenPemFiles files = new TokenPemFiles();
    // Both files are created empty, so their paths exist before JwtProvider.writeKeyPairPem is
    // given them.
    files.tokenKeyPair = tempFile("token-key-pair-", ".pem", "");
    files.tokenPublicKey = tempFile("token-public-key-", ".pem", "");
    JwtProvider.writeKeyPairPem(files.tokenKeyPair, files.tokenPublicKey);
    return files;
  }

  private static String tempFile(String prefix, String suffix, String content) {
    try {
      // createTempFile picks a unique name in the system temp directory, so repeated calls do not
      // clash.
      File file = File.createTempFile(prefix, suffix);
      // Registered before the write, so a file left by a failed write is still deleted at normal
      // JVM exit.
      file.deleteOnExit();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
      return file.getAbsolutePath();
    } catch (IOException e) {
      // Rethrown unchecked, so the config builders declare no exceptions.
      throw new IllegalStateException("Cannot write a temp file", e);
    }
  }
}
