package io.confluent.tokenapi.jwt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotAuthorizedException;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues and checks the MDS's bearer tokens: RS256 JWTs signed with the RSA key of a PEM file.
 * With a private key it issues and checks; with a public key alone it only checks.
 */
public class JwtProvider {

  public static final String ISSUER = "Confluent";

  /**
   * The back-reference makes END carry the same type as BEGIN. The lazy body stops at the first
   * END, so adjacent blocks match separately.
   */
  private static final Pattern PEM_BLOCK = Pattern.compile(
      "-----BEGIN ([A-Z ]+)-----([A-Za-z0-9+/=\\s]+?)-----END \\1-----");

  private final PrivateKey privateKey;
  private final JwtConsumer consumer;

  /**
   * Reads the PEM file: a PKCS#8 private key with its public key, or a public key alone.
   *
   * @throws IllegalArgumentException if the file cannot be read or holds no RSA key
   */
  public JwtProvider(String pemPath) {
    PrivateKey foundPrivate = null;
    PublicKey foundPublic = null;
    try {
      KeyFactory rsa = KeyFactory.getInstance("RSA");
      Matcher m = PEM_BLOCK.matcher(Files.readString(Paths.get(pemPath)));
      while (m.find()) {
        // The MIME decoder skips the line breaks inside the block.
        byte[] der = Base64.getMimeDecoder().decode(m.group(2));
        // Blocks of other types are skipped, including PKCS#1 "RSA PRIVATE KEY". A later block of
        // the same type replaces an earlier one.
        switch (m.group(1)) {
          case "PRIVATE KEY":
            foundPrivate = rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
            break;
          case "PUBLIC KEY":
            foundPublic = rsa.generatePublic(new X509EncodedKeySpec(der));
            break;
          default:
            break;
        }
      }
    } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Cannot read an RSA key from " + pemPath + ": " + e, e);
    }
    // A private key alone is rejected, because checking tokens needs the public key.
    if (foundPublic == null) {
      throw new IllegalArgumentException("No RSA public key in " + pemPath);
    }
    this.privateKey = foundPrivate;
    // Tokens must carry sub and exp, name ISSUER as issuer, and be signed RS256. Any other
    // algorithm header, including "none", is refused.
    this.consumer = new JwtConsumerBuilder()
        .setRequireSubject()
        .setRequireExpirationTime()
        .setExpectedIssuer(ISSUER)
        .setVerificationKey(foundPublic)
        .setJwsAlgorithmConstraints(
            AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
        .build();
  }

  /**
   * For a node that only checks tokens: the file must hold a public key and no private key.
   *
   * @throws IllegalArgumentException if the file holds a private key (or no key)
   */
  public static JwtProvider forPublicKeyOnly(String pemPath) {
    JwtProvider provider = new JwtProvider(pemPath);
    // A checking-only node refuses a file that could also issue tokens.
    if (provider.canIssue()) {
      throw new IllegalArgumentException("Token key " + pemPath
          + " holds a private key; a node that only verifies tokens takes a public key");
    }
    return provider;
  }

  /**
   * For a node that issues tokens: the file must hold a private key.
   *
   * @throws IllegalStateException if the file holds only a public key
   * @throws IllegalArgumentException if the file holds no key
   */
  public static JwtProvider forKeyPair(String pemPath) {
    JwtProvider provider = new JwtProvider(pemPath);
    provider.checkCanIssue();
    return provider;
  }

  /** Whether this provider has a private key and so can issue tokens. */
  public boolean canIssue() {
    return privateKey != null;
  }

  /**
   * Issues a token for the principal, valid for lifetimeMs.
   *
   * @throws IllegalStateException if this provider has no private key
   */
  public String issueToken(String principalName, long lifetimeMs) {
    // Issue and expiry times come from the same now. JWT times count whole seconds, so a
    // lifetimeMs of 3_600_000 sets exp one hour after iat.
    checkCanIssue();
    long now = System.currentTimeMillis();
    JwtClaims claims = new JwtClaims();
    claims.setSubject(principalName);
    claims.setIssuer(ISSUER);
    claims.setIssuedAt(NumericDate.fromMilliseconds(now));
    claims.setExpirationTime(NumericDate.fromMilliseconds(now + lifetimeMs));
    // A random jti makes two tokens issued in the same second for the same subject differ.
    claims.setGeneratedJwtId();
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    try {
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      throw new IllegalStateException("Cannot sign token: " + e.getMessage(), e);
    }
  }

  /**
   * Checks the token's signature, issuer and expiry and returns its subject (the principal name).
   *
   * @throws NotAuthorizedException (a RuntimeException; status 401, challenge "Bearer") when the
   *     token is malformed, badly signed or expired
   */
  public String authenticate(String token) {
    try {
      return consumer.processToClaims(token).getSubject();
    } catch (InvalidJwtException e) {
      // Only an expired token gets its own message. Every other check failure reads "Invalid
      // token".
      String message = e.hasExpired() ? "Token has expired" : "Invalid token";
      throw new NotAuthorizedException(message, e, "Bearer");
    } catch (MalformedClaimException | RuntimeException e) {
      throw new NotAuthorizedException("Invalid token", e, "Bearer");
    }
  }

  /**
   * Writes a new 2048-bit RSA key pair: keyPairPath gets the private then the public key PEM
   * block, publicKeyPath the public key alone.
   */
  public static void writeKeyPairPem(String keyPairPath, String publicKeyPath) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      String publicPem = pem("PUBLIC KEY", pair.getPublic().getEncoded());
      // Private block first, then public. The constructor reads both from this one file.
      write(keyPairPath, pem("PRIVATE KEY", pair.getPrivate().getEncoded()) + publicPem);
      write(publicKeyPath, publicPem);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private void checkCanIssue() {
    if (!canIssue()) {
      throw new IllegalStateException("This MDS only verifies tokens: no private key");
    }
  }

  private static String pem(String type, byte[] der) {
    // Base64 lines of 64 characters, separated by "\n".
    Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
    return "-----BEGIN " + type + "-----\n" + encoder.encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }

  private static void write(String path, String content) {
    try {
      // With no open options, an existing file is truncated and replaced.
      Files.writeString(Paths.get(path), content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
