/*
 * Tests the v1 features endpoint of the metadata service on an RBAC cluster set built by
 * KafkaConfigTool.justHash with users "mds" and "bob". The clusters are started once per class and
 * the MDS port is kept in an instance field for all tests. Some tests set the features call beside
 * the role-names call: without credentials role names answer 401 while features still returns
 * data, and an authenticated user gets both. Others check the content: feature and legend maps
 * share their keys, keys follow a dotted form ending in a number and "enabled", values have the
 * expected Java types, the raw JSON puts "features" before "legend" with sorted feature keys, and
 * the GCM secrets flag is present and true.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.testng.Assert;
import org.testng.FileAssert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class FeaturesEndpointTest {

  private static final String SUPER_USER = "mds";
  private static final String TEST_USER = "bob";

  private RbacClusters rbacClusters;
  private int actualMdsPort;

  @BeforeClass
  public void beforeClass() throws Exception {
    // Users "mds" and "bob" are passed to justHash; the authenticated test logs in as "bob".
    RbacClusters.Config rbacConfig = KafkaConfigTool.justHash(SUPER_USER, TEST_USER);

    rbacClusters = new RbacClusters(rbacConfig);
    // Looked up after the clusters start and released in afterClass.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void afterClass(){
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void featuresIsNoAuth() throws Throwable {

    // Built without a user name, so requests carry no credentials.
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );

    Response<List<String>> roleNamesResponse = noAuthApiClient.getRoleNames().execute();
    // The unauthenticated role-names call must fail with 401, which shows credentials are enforced
    // elsewhere and makes the later successful features call meaningful.
    Assert.assertFalse(roleNamesResponse.isSuccessful());
    Assert.assertEquals(roleNamesResponse.code(), 401);

    Response<FeaturesInfo> featuresResponse = noAuthApiClient
        .getFeaturesInfo().execute();

    FeaturesInfo featuresInfo = featuresResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());

    // The map must hold at least 6 entries, not just be non-empty.
    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);

  }

  @Test
  public void authedUsersCanStillSeeFeatures() throws Exception {

    V1RbacRestApi authedApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort,
        TEST_USER
    );

    // "bob" must pass authentication here, so a 200 below shows login worked before features is
    // checked.
    Response<List<String>> roleNamesResponse = authedApiClient.getRoleNames().execute();
    Assert.assertTrue(roleNamesResponse.isSuccessful());
    Assert.assertEquals(roleNamesResponse.code(), 200);

    Response<FeaturesInfo> featuresResponse = authedApiClient
        .getFeaturesInfo().execute();

    FeaturesInfo featuresInfo = featuresResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());

    Assert.assertTrue(featuresInfo.getFeatures().size() > 5);
  }

  @Test
  public void verifyFeaturesDataConventions() throws Exception {
    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );

    Response<FeaturesInfo> featuresResponse = noAuthApiClient
        .getFeaturesInfo().execute();
    FeaturesInfo featuresInfo = featuresResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());
    Assert.assertNotNull(featuresInfo.getLegend());

    // both should have the same keys
    Set<String> featureKeys = featuresInfo.getFeatures().keySet();
    Set<String> legendKeys = featuresInfo.getLegend().keySet();
    // Every feature must have a legend entry and every legend entry a feature.
    Assert.assertEquals(featureKeys, legendKeys, "Feature and legend keys should be the same 'set'");

    // all keys should end with '.enabled'
    // and they should have second to last token that is an integer to mimic version scheme

    for(String key : featureKeys) {
      Assert.assertTrue(key.endsWith(".enabled"));
      // For example "secrets.gcm.encryption.1.enabled" splits into 5 tokens, passing the minimum
      // of 4.
      String[] tokens = key.split("\\.");
      Assert.assertTrue(tokens.length >= 4 , "min key segments if 4");

      // In that example this is "1", which parses as an int; a non-numeric token lands in the
      // catch and fails the test.
      String secondToLastToken = tokens[( tokens.length -2)];

      // Verify we have an integer token
      try {
        Integer.parseInt(secondToLastToken);
      } catch (NumberFormatException nfe){
        FileAssert.fail("Second to last key token should be a number");
      }
    }

    // Verify feature values are booleans & legends are strings
    for(Object featureVal : featuresInfo.getFeatures().values()){
      // The cast is the check: a value that is not a Boolean throws ClassCastException and fails
      // the test.
      boolean enabled =  (Boolean) featureVal;
    }

    for(Object legendVal : featuresInfo.getLegend().values()){
      // Same for legends: a value that is not a String makes the cast throw.
      String legend = (String) legendVal;
    }

  }

  @Test
  public void verifyFeaturesHumanFriendliness() throws Exception {

    Client client = ClientBuilder.newClient();

    // Reads the raw JSON over JAX-RS so key order can be checked; the URL joins "/security" on
    // localhost at the MDS port with "/1.0/features", with no credentials.
    javax.ws.rs.core.Response r = client.target(String.format("http://localhost:%s/security", actualMdsPort)).path("/1.0/features").request("application/json").get();
    String responseStr = r.readEntity(String.class);
    client.close();
    // LinkedHashMap at both levels keeps keys in the order they appear in the JSON text, which the
    // assertions below depend on.
    LinkedHashMap<String, LinkedHashMap<String, Object>> featuresData = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {});

    Iterator<String> iter = featuresData.keySet().iterator();


    // Verify our top level keys are in the right order
    Assert.assertEquals("features", iter.next());
    // Only the first two top-level keys are checked, in the order "features" then "legend".
    Assert.assertEquals("legend", iter.next());

    // Verify the features are in the right order (should end up being alphabetical)
    LinkedHashMap<String, Object> featuresMap = featuresData.get("features");
    // A sorted copy of the served feature keys; it equals the served list only when the server
    // already sends them in alphabetical order.
    List<String> expected = new ArrayList<>(featuresMap.keySet());
    Collections.sort(expected);

    List<String> actual = new ArrayList<>(featuresMap.keySet());

    Assert.assertEquals(expected, actual);

  }

  @Test
  public void verifyGCMEnabled() throws Throwable {

    V1RbacRestApi noAuthApiClient = V1RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort
    );

    Response<FeaturesInfo> featuresResponse = noAuthApiClient
        .getFeaturesInfo().execute();

    FeaturesInfo featuresInfo = featuresResponse.body();
    Assert.assertNotNull(featuresInfo);
    Assert.assertNotNull(featuresInfo.getFeatures());

    // This flag must be present and set to true, not just present.
    Assert.assertTrue(featuresInfo.getFeatures().containsKey("secrets.gcm.encryption.1.enabled"));
    Assert.assertTrue((Boolean) featuresInfo.getFeatures().get("secrets.gcm.encryption.1.enabled"));


  }

}
