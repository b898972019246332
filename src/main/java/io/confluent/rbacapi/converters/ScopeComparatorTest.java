/*
 * Checks the ordering that ScopeComparator gives Scope objects by sorting shuffled lists and
 * comparing each result with a hand-ordered expected list. The cases cover scopes built from Kafka
 * cluster IDs plus KSQL or Connect clusters, scopes with a path and a Kafka cluster, an empty
 * list, two equal scopes, and a scope with no clusters against one with a Kafka cluster. The
 * comparator is fetched once through getInstance and shared by every test.
 */
package io.confluent.rbacapi.converters;

import io.confluent.rbacapi.comparators.ScopeComparator;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import utils.ScopeBuilder;

public class ScopeComparatorTest {
  private static ScopeComparator SCOPE_COMPARATOR = ScopeComparator.getInstance();

  @Test
  public void testSortScopeCollection() {
    Scope K1 = ScopeBuilder.withKafka("K1").build().scope();
    Scope K1_KSQL1 = ScopeBuilder.withKafka("K1").withKSQL("ksql1").build().scope();
    Scope K1_KSQL2 = ScopeBuilder.withKafka("K1").withKSQL("ksql2").build().scope();
    Scope K2 = ScopeBuilder.withKafka("K2").build().scope();
    Scope K2_CONNECT1 = ScopeBuilder.withKafka("K2").withConnect("connect1").build().scope();
    Scope K2_KSQL1 = ScopeBuilder.withKafka("K2").withKSQL("ksql1").build().scope();

    // Expected order: Kafka cluster ID first (K1 before K2). Within one Kafka cluster, the
    // Kafka-only scope comes first, then connect1 before ksql1, and ksql1 before ksql2.
    List<Scope> expected = Arrays.asList(
        K1,
        K1_KSQL1,
        K1_KSQL2,
        K2,
        K2_CONNECT1,
        K2_KSQL1);
    // Messed up version
    List<Scope> test = Arrays.asList(
        K2,
        K1,
        K2_KSQL1,
        K1_KSQL1,
        K2_CONNECT1,
        K1_KSQL2);
    // Stops the test from passing without testing anything: if the shuffled list already matched,
    // the assertEquals after sorting would prove nothing about the comparator.
    Assert.assertNotEquals(expected, test);

    test.sort(SCOPE_COMPARATOR);
    Assert.assertEquals(expected, test);

  }

  @Test
  public void testEmptyScopeCollection() {
    List<Scope> test = Collections.emptyList();
    // Sorting an empty list must neither throw nor reach the comparator with any element.
    test.sort(SCOPE_COMPARATOR);
    Assert.assertEquals(test, Collections.emptyList());
  }

  @Test
  public void testSortPathedScopeCollection() {
    Scope aK1 = new Scope.Builder("a")
        .withKafkaCluster("K1").build();
    Scope bK1 = new Scope.Builder("b")
        .withKafkaCluster("K1").build();
    Scope aaK1 = new Scope.Builder("a","a")
        .withKafkaCluster("K1").build();
    Scope abK1 = new Scope.Builder("a","b")
        .withKafkaCluster("K1").build();
    Scope baK1 = new Scope.Builder("b","a")
        .withKafkaCluster("K1").build();
    Scope abK2 = new Scope.Builder("a","b")
        .withKafkaCluster("K2").build();

    // Path is compared before cluster, segment by segment: [a] < [a,a] < [a,b] < [b] < [b,a], so a
    // path that is a prefix of another sorts first. The Kafka cluster only breaks ties, which puts
    // abK1 before abK2.
    List<Scope> expected = Arrays.asList(
        aK1,
        aaK1,
        abK1,
        abK2,
        bK1,
        baK1
    );
    // messed up version
    List<Scope> test = Arrays.asList(
        baK1,
        aaK1,
        aK1,
        bK1,
        abK2,
        abK1
    );
    Assert.assertNotEquals(expected, test);

    test.sort(SCOPE_COMPARATOR);
    Assert.assertEquals(expected, test);
  }

  @Test
  public void testCompareIdenticalScopes() {
    Scope a = new Scope.Builder("a").build();
    Scope b = new Scope.Builder("a").build();

    Assert.assertEquals(0, SCOPE_COMPARATOR.compare(a,b));
  }


  @Test
  public void testOneWithKafkaCluster() {
    Scope K1 = new Scope.Builder("a").withKafkaCluster("K1").build();
    Scope N1 = new Scope.Builder("a").build();
    // A scope with a Kafka cluster compares as exactly 1 against the same path with no clusters,
    // so the bare scope sorts first.
    Assert.assertEquals(1, SCOPE_COMPARATOR.compare(K1, N1));

    List<Scope> expected = Arrays.asList(N1, K1);
    List<Scope> test = Arrays.asList(K1, N1);
    test.sort(SCOPE_COMPARATOR);
    Assert.assertEquals(expected, test);
  }

}
