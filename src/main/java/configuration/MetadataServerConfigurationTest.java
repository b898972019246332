/*
 * Checks which components a broker builds for different mixes of authorizer and listener settings.
 * The first three tests start one embedded broker with an empty authorizer class. They then check
 * the broker's authorizer and httpServer options: both must be empty with no listeners, and
 * httpServer must be present once the metadata listener is set, whether or not the HTTP listener
 * is also set. The last two build an RbacClusters config with the metadata listener empty and
 * expect construction to fail with a ConfigException wrapped in an ExecutionException. tearDown
 * shuts down whichever of the two fields a test set.
 */
package configuration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaServer;

import org.apache.kafka.common.config.ConfigException;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class MetadataServerConfigurationTest {
    /**
     * Each test sets at most one of these two fields.
     */
    private RbacClusters rbacClusters;
    private EmbeddedKafkaCluster cluster;

    @AfterMethod
    public void tearDown() {
        if (rbacClusters != null) {
            rbacClusters.shutdown();
            rbacClusters = null;
        }
        if (cluster != null) {
            cluster.shutdown();
            cluster = null;
        }
    }

    @Test
    public void noAuthorizer_noHttpOrMetadataServer() {
        cluster = new EmbeddedKafkaCluster();
        // The quorum is started before any broker.
        cluster.startQuorum();
        Properties properties = new Properties();
        // An empty class name leaves the broker with no authorizer, as the assertion on
        // authorizer() checks.
        properties.put("authorizer.class.name", "");
        properties.put("confluent.http.server.listeners", "");
        properties.put("confluent.metadata.server.listeners", "");
        properties.put("confluent.metadata.server.advertised.listeners", "");
        cluster.startBrokers(1, properties);
        KafkaServer broker = cluster.brokers().get(0);
        // authorizer() and httpServer() return Scala Options, so isEmpty means the component was
        // never created.
        assertTrue(broker.authorizer().isEmpty());
        assertTrue(broker.httpServer().isEmpty());
    }

    @Test
    public void noAuthorizer_confluentMetadataServer() throws Exception {
        cluster = new EmbeddedKafkaCluster();
        cluster.startQuorum();
        Properties properties = new Properties();
        properties.put("authorizer.class.name", "");
        properties.put("confluent.http.server.listeners", "");
        // Port 0 asks the OS for a free port, and the advertised listener is left empty.
        properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
        properties.put("confluent.metadata.server.advertised.listeners", "");
        cluster.startBrokers(1, properties);
        KafkaServer broker = cluster.brokers().get(0);
        assertTrue(broker.authorizer().isEmpty());
        // The metadata listener alone is enough for an HTTP server to exist.
        assertTrue(broker.httpServer().nonEmpty());
    }

    @Test
    public void noAuthorizer_confluentHttpAndMetadataServer() throws Exception {
        cluster = new EmbeddedKafkaCluster();
        cluster.startQuorum();
        Properties properties = new Properties();
        properties.put("authorizer.class.name", "");
        properties.put("confluent.http.server.listeners", "http://127.0.0.1:0");
        properties.put("confluent.metadata.server.listeners", "http://127.0.0.1:0");
        properties.put("confluent.metadata.server.advertised.listeners", "");
        cluster.startBrokers(1, properties);
        KafkaServer broker = cluster.brokers().get(0);
        assertTrue(broker.authorizer().isEmpty());
        // With both listeners set there is still a single httpServer option, and it is present.
        assertTrue(broker.httpServer().nonEmpty());
    }

    @Test
    public void confluentAuthorizer_noHttpOrMetadataServer_noBootstrapServers() throws Exception {
        // All three listener settings are empty on the metadata broker.
        RbacClusters.Config config = new RbacClusters.Config()
                .users("kafka", Collections.emptyList())
                .overrideMetadataBrokerConfig("confluent.http.server.listeners", "")
                .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
                .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");
        try {
            // Unlike the registry tests, the one-argument constructor alone is expected to throw,
            // so there is no separate start call.
            new RbacClusters(config);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof ConfigException);
        }
    }

    @Test
    public void confluentAuthorizer_confluentHttpServer_noBootstrapServers() throws Exception {
        RbacClusters.Config config = new RbacClusters.Config()
                .users("kafka", Collections.emptyList())
                .overrideMetadataBrokerConfig("confluent.http.server.listeners", "http://127.0.0.1:0")
                .overrideMetadataBrokerConfig("confluent.metadata.server.listeners", "")
                .overrideMetadataBrokerConfig("confluent.metadata.server.advertised.listeners", "");
        try {
            new RbacClusters(config);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof ConfigException);
        }
    }
}
