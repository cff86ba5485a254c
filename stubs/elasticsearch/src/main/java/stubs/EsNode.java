/*
 * Starts one in-process Elasticsearch node with single-node discovery and Netty4 for transport and
 * HTTP. It then blocks the main thread for good, and a shutdown hook closes the node.
 */
package stubs;

import java.nio.file.Paths;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Stand-in for the production Elasticsearch 5 cluster: one real Elasticsearch 5.4.3 node, cluster
 * "elog", transport on 127.0.0.1:9300 and HTTP on 127.0.0.1:9200, home and data under the
 * directory given as first argument. Started by stubs/elasticsearch.sh.
 */
public class EsNode extends Node {

    public EsNode(Settings settings) {
        // Netty4Plugin is handed over as a classpath plugin, as ES's own test nodes do.
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class));
    }

    public static void main(String[] args) throws Exception {
        String home = args.length > 0 ? args[0] : "/tmp/elog-es";
        Settings settings = Settings.builder()
                .put("cluster.name", "elog")
                .put("node.name", "elog-node-1")
                .put("path.home", home)
                .put("path.data", Paths.get(home, "data").toString())
                .put("path.logs", Paths.get(home, "logs").toString())
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", 9300)
                .put("http.port", 9200)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .build();
        Node node = new EsNode(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
            }
        }));
        Thread.currentThread().join();
    }
}
