/*
 * Base class for HTTP tests that need a running Doge server. start launches an instance, remembers
 * it and returns the port that its first connector bound. A server built with port 0 therefore
 * gets a free port that the test can read back. Every instance started this way is stopped after
 * each test. request and get build and send calls to localhost through one shared client.
 */
package org.v2u.doge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;

/**
 * Starts Doge instances on free ports, calls them over HTTP and stops them after each test.
 */
public abstract class DogeTestSupport {

    protected static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final List<Doge<?>> started = new ArrayList<>();

    protected int start(Doge<?> doge) throws Exception {
        started.add(doge.start());
        // The port is read after start, because a connector asked for port 0 learns its real port
        // only once it is bound.
        return ((ServerConnector) doge.server().getConnectors()[0]).getLocalPort();
    }

    @AfterEach
    void stopAll() {
        started.forEach(Doge::stop);
    }

    protected static HttpRequest.Builder request(int port, String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    protected static HttpResponse<String> get(int port, String path) throws Exception {
        return CLIENT.send(request(port, path).build(), HttpResponse.BodyHandlers.ofString());
    }
}
