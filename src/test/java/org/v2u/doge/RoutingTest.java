/*
 * Tests routing end to end over HTTP. The cases cover reading and limiting the request body, the
 * status code, and the header size limit. They also cover freeing the port on stop, joining nested
 * group prefixes, and filters that share the Context or end a request. The rest check controller
 * mapping with the default and a custom route strategy, the fallback adapter, and the path dump.
 */
package org.v2u.doge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RoutingTest extends DogeTestSupport {

    /**
     * The default adapter renders a record as a JSON object with its fields in declaration order.
     */
    record Echo(String method, String body) {
    }

    /**
     * The test expects only list, whose one parameter is a Context, to become a route. name has no
     * Context parameter, and Object's methods give null from the default strategy, so both are
     * expected to give 404.
     */
    public static class UserController {
        public void list(Context ctx) {
            ctx.render("list");
        }

        public String name() {
            return "not a route";
        }
    }

    @Test
    void routeRendersReadsTheBodyAndStopFreesThePort() throws Exception {
        // With a limit of 5, Context.bytes reads "abcde" in full and the following read returns
        // -1, so the body is accepted. With "abcdef", the sixth byte is still there after 5 are
        // read, so the request gets 413.
        Doge<Context> doge = Doge.create().port(0).maxRequestBodySize(5).requestHeaderSize(1024)
                .route("/hello", ctx -> ctx.status(201).render(new Echo(ctx.method(), new String(ctx.bytes()))));
        int port = start(doge);

        HttpResponse<String> res = CLIENT.send(request(port, "/hello")
                .PUT(HttpRequest.BodyPublishers.ofString("abcde")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, res.statusCode());
        assertEquals("application/json", res.headers().firstValue("Content-Type").orElse(""));
        assertEquals("{\"method\":\"PUT\",\"body\":\"abcde\"}", res.body());

        res = CLIENT.send(request(port, "/hello").POST(HttpRequest.BodyPublishers.ofString("abcdef")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(413, res.statusCode());
        // requestHeaderSize reaches the default connector.
        assertEquals(431, CLIENT.send(request(port, "/hello").header("X-Big", "x".repeat(2000)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        doge.stop();
        // Opening a ServerSocket on the same port succeeds only if stop released it; otherwise
        // this throws and the test fails.
        new ServerSocket(port).close();
    }

    @Test
    void nestedGroupsWithUntidySlashesGiveOneCleanPath() throws Exception {
        Doge<Context> doge = Doge.create().port(0);
        // The prefixes "api/" and "//v1/" and the path "users/" are expected to join into
        // /api/v1/users. Runs of slashes collapse and the trailing slash drops, as normalizePath
        // does.
        doge.group("api/", () -> doge.group("//v1/", () -> doge.route("users/", ctx -> ctx.render("users"))));
        int port = start(doge);

        assertEquals("\"users\"", get(port, "/api/v1/users").body());
        // A group prefix on its own is not a route.
        assertEquals(404, get(port, "/api/v1").statusCode());
    }

    @Test
    void filterSharesTheContextAndEndsTheRequestWithoutNext() throws Exception {
        AtomicReference<Context> seen = new AtomicReference<>();
        Doge<Context> doge = Doge.create().port(0)
                .filter("/*", (ctx, next) -> {
                    seen.set(ctx);
                    if (ctx.request().getRequestURI().equals("/blocked")) {
                        ctx.status(403);
                        return;
                    }
                    next.run();
                })
                .route("/same", ctx -> ctx.render(seen.get() == ctx))
                .route("/blocked", ctx -> ctx.render("reached"));
        int port = start(doge);

        assertEquals("true", get(port, "/same").body());
        HttpResponse<String> blocked = get(port, "/blocked");
        assertEquals(403, blocked.statusCode());
        assertEquals("", blocked.body());
    }

    @Test
    void attachedControllerMapsContextMethodsOnly() throws Exception {
        // With the default strategy, UserController.list maps to /user/list.
        int port = start(Doge.create().port(0).attach(List.of(new UserController())));

        assertEquals("\"list\"", get(port, "/user/list").body());
        assertEquals(404, get(port, "/user/name").statusCode());
        assertEquals(404, get(port, "/user/toString").statusCode());
        assertEquals(404, get(port, "/user/equals").statusCode());

        // A custom routeStrategy replaces the default one, so list is served at /custom/list and
        // /user/list no longer exists.
        port = start(Doge.create().port(0).routeStrategy((c, m) -> "/custom/" + m.getName())
                .attach(List.of(new UserController())));
        assertEquals("\"list\"", get(port, "/custom/list").body());
        assertEquals(404, get(port, "/user/list").statusCode());
    }

    @Test
    void renderFallsBackToTheFirstAdapterWithoutContentType() throws Exception {
        // A GET with no Content-Type falls back to the first adapter, here JSON.
        int port = start(Doge.create().port(0).route("/user", ctx -> ctx.render(new Echo("GET", "none"))));

        HttpResponse<String> res = get(port, "/user");
        assertEquals(200, res.statusCode());
        assertEquals("application/json", res.headers().firstValue("Content-Type").orElse(""));
        assertEquals("{\"method\":\"GET\",\"body\":\"none\"}", res.body());
    }

    @Test
    void dumpLogsEveryMappedPath() throws Exception {
        Doge<Context> doge = Doge.create().port(0).route("/a", ctx -> { }).staticDir("/assets", "classpath:static");
        start(doge);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // dump writes to System.err, so System.err is captured for the call and restored in
        // finally, even if dump throws.
        System.setErr(new PrintStream(out, true));
        try {
            doge.dump();
        } finally {
            System.setErr(err);
        }
        // Each mapped path is expected on its own " |- " line, in registration order.
        assertTrue(out.toString().contains(" |- /a\n |- /assets/*"), out.toString());
    }
}
