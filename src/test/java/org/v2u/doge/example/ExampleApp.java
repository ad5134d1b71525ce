/*
 * Starts one Doge server with JSON, Fory, HTTP/2 cleartext, metrics and an RPC service for
 * GreetApi. It adds a filter that sets a header, a grouped route, a controller and a classpath
 * folder, then prints the mapped paths. Last, it calls greet through an RPC client proxy on the
 * same port and prints the result.
 */
package org.v2u.doge.example;

import java.util.List;

import org.v2u.doge.Context;
import org.v2u.doge.Doge;
import org.v2u.doge.adapter.impls.JacksonAdapter;
import org.v2u.doge.plugin.ForyPlugin;
import org.v2u.doge.plugin.H2CPlugin;
import org.v2u.doge.plugin.MicrometerPlugin;
import org.v2u.doge.plugin.rpc.DogeRpcClient;
import org.v2u.doge.plugin.rpc.RpcPlugin;

/**
 * A small program that uses Doge as a user would; the port is the first argument, 8080 by default.
 */
public class ExampleApp {

    public record Greeting(String to, String text) {
    }

    public interface GreetApi {
        Greeting greet(String name);
    }

    public static class GreetService implements GreetApi {
        public Greeting greet(String name) {
            return new Greeting(name, "Hello, " + name + "!");
        }
    }

    public static class UserController {
        public void list(Context ctx) {
            ctx.render(List.of("ann", "bob"));
        }
    }

    public static void main(String[] args) throws Exception {
        // A first argument that is not a number makes parseInt throw, and the program ends before
        // anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // There is no port call, because H2CPlugin is given the port and supplies the listening
        // connector.
        Doge<Context> doge = Doge.create()
                .registerAdapter(new JacksonAdapter())
                .install(new H2CPlugin(port))
                .install(new MicrometerPlugin())
                .install(new ForyPlugin(false))
                .install(new RpcPlugin().register(GreetApi.class, new GreetService()));
        // The header is set before next.run(), so it is already on the response when a later
        // handler writes to it.
        doge.filter("/*", (ctx, next) -> {
            ctx.response().setHeader("X-Powered-By", "Doge");
            next.run();
        });
        // The group prefix makes this route /api/hello.
        doge.group("/api", () -> doge.route("/hello", ctx -> ctx.render(new Greeting("world", "Hello, world!"))));
        doge.attach(List.of(new UserController()));
        doge.staticDir("/assets", "classpath:static");
        // The RPC client is created only after start and dump, so the server is already listening
        // when greet is sent.
        doge.start();
        doge.dump();

        GreetApi api = DogeRpcClient.create(GreetApi.class, "http://localhost:" + port, new JacksonAdapter());
        System.out.println("RPC greet: " + api.greet("doge"));
    }
}
