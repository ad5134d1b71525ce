/*
 * Tests plugins against running servers. One test checks the order of the lifecycle hooks, and
 * that a connector added in init takes the place of the default one. Another sends a body encoded
 * with Fory or JSON to one route and expects the answer in the same format. The others check that
 * the H2C plugin serves HTTP/2 and HTTP/1.1 on one port, and that the Micrometer plugin publishes
 * JVM, Jetty and per-route request meters.
 */
package org.v2u.doge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.v2u.doge.adapter.impls.ForyAdapter;
import org.v2u.doge.adapter.impls.JacksonAdapter;
import org.v2u.doge.plugin.ForyPlugin;
import org.v2u.doge.plugin.H2CPlugin;
import org.v2u.doge.plugin.MicrometerPlugin;

class PluginTest extends DogeTestSupport {

    @Test
    void hooksRunInOrderAndAPluginConnectorReplacesTheDefault() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each hook appends its name, so the list shows the order of calls. init also adds a
        // connector named "mine" to the server before it starts.
        DogePlugin plugin = new DogePlugin() {
            @Override
            public void init(Doge<?> doge) {
                calls.add("init");
                ServerConnector connector = new ServerConnector(doge.server());
                connector.setName("mine");
                doge.server().addConnector(connector);
            }

            @Override
            public void beforeStart(Doge<?> doge) {
                calls.add("beforeStart");
            }

            @Override
            public void afterStart(Doge<?> doge) {
                calls.add("afterStart");
            }

            @Override
            public void beforeStop(Doge<?> doge) {
                calls.add("beforeStop");
            }

            @Override
            public void afterStop(Doge<?> doge) {
                calls.add("afterStop");
            }
        };
        Doge<Context> doge = Doge.create().port(0).install(plugin).route("/hi", ctx -> ctx.render("hi"));
        int port = start(doge);

        Connector[] connectors = doge.server().getConnectors();
        // There is exactly one connector and it is the plugin's, so Doge added no default
        // connector of its own once a plugin had supplied one.
        assertEquals(1, connectors.length);
        assertEquals("mine", connectors[0].getName());
        // Rendering the String hi through the default JSON adapter gives the quoted text "hi".
        assertEquals("\"hi\"", get(port, "/hi").body());
        // stop is called here so that beforeStop and afterStop are recorded before the list is
        // compared.
        doge.stop();
        assertEquals(List.of("init", "beforeStart", "afterStart", "beforeStop", "afterStop"), calls);
    }

    @Test
    void foryContentIsDecodedAndRenderedWithFory() throws Exception {
        // The route picks an adapter from the request with matchSupportAdaptor, decodes the body
        // with it, and renders the list size and the first element. render matches an adapter from
        // the same request again, so the reply format follows the request Content-Type.
        Doge<Context> doge = Doge.create().port(0).install(new ForyPlugin(false)).registerAdapter(new JacksonAdapter())
                .route("/echo", ctx -> {
                    try {
                        List<?> list = ctx.doge().matchSupportAdaptor(ctx).decode(ctx.bytes(), List.class);
                        ctx.render(List.of(list.size(), list.get(0)));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        int port = start(doge);
        ForyAdapter fory = new ForyAdapter(false);

        // A Fory-encoded ["a", "b"] comes back Fory-encoded as [2, "a"], with application/x-fory
        // as the response Content-Type.
        HttpResponse<byte[]> res = CLIENT.send(request(port, "/echo").header("Content-Type", "application/x-fory")
                .POST(HttpRequest.BodyPublishers.ofByteArray(fory.encode(List.of("a", "b")))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/x-fory", res.headers().firstValue("Content-Type").orElse(""));
        assertEquals(List.of(2, "a"), fory.decode(res.body(), List.class));

        // The JSON body ["c"] is answered in JSON as [1,"c"], which shows that the Jackson adapter
        // was chosen by its Content-Type.
        res = CLIENT.send(request(port, "/echo").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[\"c\"]")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals("[1,\"c\"]".getBytes(), res.body());
    }

    @Test
    void h2cPluginServesHttp2AndHttp11() throws Exception {
        // There is no port(0) call, because the H2CPlugin is given port 0 and supplies the
        // connector that start reads the port from.
        int port = start(Doge.create().install(new H2CPlugin(0)).route("/v", ctx -> ctx.render("v")));

        // This client prefers HTTP/2 over a plain http URI. The response version shows the server
        // accepted HTTP/2 without TLS.
        HttpClient h2 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        HttpResponse<String> res = h2.send(request(port, "/v").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_2, res.version());
        assertEquals("\"v\"", res.body());
        // An HTTP/1.1-only client is served on the same port.
        HttpClient h1 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        assertEquals(HttpClient.Version.HTTP_1_1,
                h1.send(request(port, "/v").build(), HttpResponse.BodyHandlers.ofString()).version());
    }

    @Test
    void metricsServesJvmJettyAndRequestMeters() throws Exception {
        int port = start(Doge.create().port(0).install(new MicrometerPlugin()).route("/hello", ctx -> ctx.render("hi"))
                .route("/users/*", ctx -> ctx.render("user")));
        get(port, "/hello");
        get(port, "/users/1");
        get(port, "/users/2");

        String metrics = get(port, "/metrics").body();
        // The expected text matches the scrape output exactly, including the comma after the last
        // label and a count of 1.0 for the single /hello call.
        assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"200\",uri=\"/hello\",} 1.0"),
                metrics);
        // The uri tag holds the route pattern, not the concrete path, so the two user requests add
        // up to 2.0.
        assertTrue(metrics.contains("uri=\"/users/*\",} 2.0"), metrics);
        // These three names show that JVM memory, Jetty thread-pool and Jetty connection meters
        // are all bound.
        assertTrue(metrics.contains("jvm_memory_used_bytes"));
        assertTrue(metrics.contains("jetty_threads_current"));
        assertTrue(metrics.contains("jetty_connections_current"));
    }
}
