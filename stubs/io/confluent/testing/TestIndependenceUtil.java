// Stand-in for Confluent's test library (io.confluent.testing), written for this project.
package io.confluent.testing;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers and names that are unique within this JVM and unlikely to repeat across runs. */
public final class TestIndependenceUtil {

  // Seeded from the clock in milliseconds (wraps every ~11.5 days), so a later run starts higher.
  private static final AtomicInteger COUNTER =
      new AtomicInteger((int) (System.currentTimeMillis() % 1_000_000_000L));

  private TestIndependenceUtil() {
  }

  /** Returns a positive number larger than any returned before in this JVM. */
  public static int getUniqueInteger() {
    return COUNTER.incrementAndGet();
  }

  /** Returns {@code prefix + "-" + getUniqueInteger()}; the suffix holds only digits. */
  public static String uniquify(String prefix) {
    return prefix + "-" + getUniqueInteger();
  }
}
