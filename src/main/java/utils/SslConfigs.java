/*
 * Creates temporary JKS keystores for a client and a server, each holding a freshly generated RSA
 * key pair and a certificate with the SAN localhost. It also creates one truststore that holds
 * both certificates. The constructor must run all of this before any config map is requested,
 * because the maps point at these files. serverConfigs and clientConfigs return Kafka-style SSL
 * settings that use the shared truststore. untrustedClientConfigs builds a new client keystore
 * whose certificate is never added to that truststore.
 */
package utils;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.test.TestSslUtils;

public class SslConfigs {

  /**
   * These temp files are created once in the constructor, and every config map reuses their
   * absolute paths.
   */
  File trustStore;
  File clientKeystore;

  File serverKeystore;
  String sslPassword = "test1234";
  /**
   * Every generated certificate carries this DNS SAN, so a peer connecting to localhost matches
   * the name in the certificate.
   */
  String san = "localhost";

  public SslConfigs() throws Exception {
    trustStore = File.createTempFile("SslTest-truststore", ".jks");
    clientKeystore = File.createTempFile("SslTest-client-keystore", ".jks");
    serverKeystore = File.createTempFile("SslTest-server-keystore", ".jks");

    // Both calls add their certificate to this map under its alias, so the truststore built
    // afterwards contains the client and the server certificates.
    Map<String, X509Certificate> certs = new HashMap<>();
    createKeystoreWithCert(clientKeystore, "client", certs, sslPassword);
    createKeystoreWithCert(serverKeystore, "server", certs, sslPassword);

    TestSslUtils.createTrustStore(trustStore.getAbsolutePath(), new Password(sslPassword), certs);
  }

  private void createKeystoreWithCert(File file, String alias, Map<String, X509Certificate> certs, String sslPassword) throws Exception {
    KeyPair keypair = TestSslUtils.generateKeyPair("RSA");
    // Both aliases get the same subject DN; only the alias and the key pair differ between them.
    X509Certificate cert = new TestSslUtils.CertificateBuilder(30, "SHA1withRSA")
        .sanDnsNames(new String[]{san})
        .generate("CN=localhost, O=A client", keypair);
    TestSslUtils.createKeyStore(file.getPath(), new Password(sslPassword), new Password(sslPassword),
        alias, keypair.getPrivate(), cert);
    certs.put(alias, cert);
  }

  /**
   * Unlike the client maps, the server map sets client authentication to REQUIRED. The same
   * truststore holds the client certificate the server has to accept.
   */
  public Map<String, String> serverConfigs() throws Exception {

    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", serverKeystore.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    sslConfigs.put("ssl.client.authentication", "REQUIRED");

    return sslConfigs;
  }

  public Map<String, String> clientConfigs() throws Exception {

    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", clientKeystore.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);

    return sslConfigs;
  }

  /**
   * Each call creates a new temp keystore with a new key pair under the alias "client". Its
   * certificate goes only into a local map that is then discarded, so the shared truststore never
   * contains it. The client still uses that truststore to check the server.
   */
  public Map<String, String> untrustedClientConfigs() throws Exception {
    File untrustedClient = File.createTempFile("SslTest-client-keystore", ".jks");
    Map<String, X509Certificate> certs = new HashMap<>();
    createKeystoreWithCert(untrustedClient, "client", certs, sslPassword);

    Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", untrustedClient.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);

    return sslConfigs;
  }

}
