package org.v2u.doge;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.v2u.doge.adapter.ContentAdapter;
import org.v2u.doge.adapter.impls.JacksonAdapter;

/**
 * The main class of Doge, representing an instance of the Doge web framework.
 *
 * @param <T> the type of context that will be used by this Doge instance
 */
@Slf4j
public class Doge<T extends Context> {

    // An attribute key used to store the Context of a given HTTP request.
    private static final String CONTEXT_ATTR_KEY = Doge.class.getName() + ".DOGE.CONTEXT";

    // A reentrant lock used to ensure that only one thread can modify the configuration of the Doge instance.
    private final ReentrantLock configLock = new ReentrantLock();

    // A list of content adapters that will be used to process HTTP request and response bodies.
    private final List<ContentAdapter> adapters = new ArrayList<>();

    // A function that can create a new instance of the Context class for a given HTTP request and response.
    private final BiFunction<HttpServletRequest, HttpServletResponse, T> contextFactory;

    // A stack of paths used to construct the full path for a given route.
    private final Deque<String> pathStack = new ArrayDeque<>();

    // A list of plugins that have been installed on this Doge instance.
    private final List<DogePlugin> plugins = new ArrayList<>();

    // The root context for this Doge instance, which will be used to host all of the servlets and filters
    @Getter
    @Accessors(fluent = true)
    private final ServletContextHandler rootContext;

    // An error handler that will be used to handle any errors that occur during request processing.
    @Setter
    @Accessors(fluent = true, chain = true)
    private ErrorHandler errorHandler = new ErrorHandler();

    // The default content adapter that will be used if no adapter has been registered before start.
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private ContentAdapter defaultContentAdapter = new JacksonAdapter();

    // A configuration element that specifies the settings for multipart requests, such as the maximum size of uploaded files.
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private MultipartConfigElement multipartConfig = new MultipartConfigElement(System.getProperty("java.io.tmpdir"),
            52428800L, 104857600L, 0);

    // The server that will be used to host this Doge instance.
    @Getter
    @Accessors(fluent = true)
    private Server server;

    /**
     * The port number on which the server is listening.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int port = 8080;

    /**
     * The thread pool used by the server to handle incoming HTTP requests.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private ThreadPool threadPool;

    /**
     * The size of the queue used by the server to accept incoming HTTP connections.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int acceptQueueSize = 1024;

    /**
     * Handed to every new Context; 10 * 1024 * 1024 = 10485760 bytes.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int maxRequestBodySize = 10 * 1024 * 1024;

    //header size
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int requestHeaderSize = 16 * 1024;

    /**
     * Header and buffer sizes apply only to the default connector; a connector added by a plugin
     * keeps its own settings.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int responseHeaderSize = 8 * 1024;

    /**
     * 32 * 1024 = 32768 bytes of response buffering before output is flushed.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int outputBufferSize = 32 * 1024;

    /**
     * Used only when start builds the default thread pool.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int minThreads = 10;

    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int maxThreads = 200;

    /**
     * Milliseconds; 30000 is 30 seconds of inactivity before a connection or an idle pool thread
     * is released.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private long idleTimeout = 30000;

    /**
     * The timeout period in milliseconds for how long the server will wait
     * for active requests to complete before shutting down.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private long stopTimeout = 30000;

    // A function that can generate the route path for a given method and class.
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private BiFunction<Class<?>, Method, String> routeStrategy = DogeUtil::controllerActionRouteStrategy;

    /**
     * Creates a new Doge instance with the default context factory.
     *
     * @return a new Doge instance
     */
    public static Doge<Context> create() {
        // Context::new serves as the factory because its constructor takes the request and the
        // response.
        return new Doge<>(Context::new);
    }

    /**
     * Creates a new Doge instance with the specified context factory.
     *
     * @param contextFactory the factory used to create Context instances
     */
    public Doge(BiFunction<HttpServletRequest, HttpServletResponse, T> contextFactory) {
        this.contextFactory = contextFactory;
        // Not attached yet; start sets its context path and error handler and hands it to the
        // server.
        this.rootContext = new ServletContextHandler();
    }

    /**
     * Installs a plugin.
     *
     * @param plugin the plugin to install
     * @return the Doge instance
     * @throws IllegalStateException if the configuration lock is already held
     */
    public Doge<T> install(DogePlugin plugin) {
        // Plugins installed after start miss init and the start hooks but still receive the stop
        // hooks.
        return tryLock(() -> {
            this.plugins.add(plugin);
            return this;
        });
    }

    /**
     * Registers a new content adapter with the Doge instance.
     *
     * @param adapter the ContentAdapter to be registered
     * @return the Doge instance
     */
    public Doge<T> registerAdapter(ContentAdapter adapter) {
        // Adapters are consulted in registration order; the first whose supports matches is used.
        adapters.add(adapter);
        return this;
    }

    /**
     * Returns an unmodifiable list of all registered content adapters.
     *
     * @return An immutable list of registered content adapters.
     */
    public List<ContentAdapter> adapters() {
        return Collections.unmodifiableList(adapters);
    }

    /**
     * Creates a new context object for the given HTTP request and response.
     * If a context object has already been created for the given request,
     * the existing context object is returned instead.
     *
     * @param req the HTTP request for which to create the context object
     * @param res the HTTP response for which to create the context object
     * @return a new or existing context object for the given HTTP request and response
     */
    protected T createContext(HttpServletRequest req, HttpServletResponse res) {
        // One Context per request: filters and the route servlet share the instance stored under
        // CONTEXT_ATTR_KEY, so state set by a filter is visible to the handler.
        Object existing = req.getAttribute(CONTEXT_ATTR_KEY);
        if (existing != null) {
            return (T)existing;
        }
        T ctx = contextFactory.apply(req, res);
        // maxRequestBodySize is read when each context is created, so changing it later affects
        // only new requests.
        ctx.doge(this);
        //noinspection resource
        ctx.maxRequestBodySize(maxRequestBodySize);
        req.setAttribute(CONTEXT_ATTR_KEY, ctx);
        return ctx;
    }

    /**
     * Starts the Doge server.
     *
     * @return the Doge instance
     * @throws Exception if an error occurs while starting the server
     */
    public Doge<T> start() throws Exception {
        // A threadPool set before start is used as is, and minThreads and maxThreads then have no
        // effect.
        if (threadPool == null) {
            threadPool = createDefaultThreadPool();
        }
        server = new Server(threadPool);
        server.setStopTimeout(stopTimeout);
        // Registers a JVM shutdown hook that stops the server, honoring stopTimeout.
        server.setStopAtShutdown(true);

        // Plugins run init before the connector check, so a plugin may add its own connector. The
        // default connector is created only when none exist.
        plugins.forEach(plugin -> plugin.init(this));
        if (server.getConnectors().length == 0) {
            server.addConnector(createDefaultConnector());
        }
        rootContext.setContextPath("/");
        rootContext.setErrorHandler(errorHandler);
        server.setHandler(rootContext);
        this.plugins.forEach(plugin -> plugin.beforeStart(this));
        // Runs after beforeStart, so adapters registered by plugins take precedence. The default
        // adapter is added only when the list is still empty, which guarantees adapters().get(0)
        // exists once started.
        if (adapters.isEmpty()) {
            adapters.add(defaultContentAdapter);
        }
        server.start();
        this.plugins.forEach(plugin -> plugin.afterStart(this));
        return this;
    }

    /**
     * Stops the Doge server.
     *
     * <p>Plugin stop hooks are called around stopping the server; the server is only stopped
     * if it has been started. Errors are logged rather than thrown.</p>
     */
    public void stop() {
        // beforeStop hooks run even if the server was never started. An exception from any hook or
        // from server.stop skips the remaining steps and is only logged.
        try {
            this.plugins.forEach(plugin -> plugin.beforeStop(this));
            if (server != null) {
                server.stop();
            }
            this.plugins.forEach(plugin -> plugin.afterStop(this));
        } catch (Exception e) {
            log.error("Stop error", e);
        }
    }

    /**
     * Map a folder to access static contents in a directory.
     *
     * @param urlPath      the path used to access static content
     * @param resourcePath the local path to the static content folder
     * @return the Doge instance
     */
    public Doge<T> staticDir(String urlPath, String resourcePath) {
        return staticDir(urlPath, resourcePath, Map.of());
    }

    /**
     * Map a folder to access static contents in a directory.
     *
     * @param urlPath      the path used to access static content
     * @param resourcePath the local path to the static content folder
     * @param initParams   the init params for the static DefaultServlet
     * @return the Doge instance
     */
    public Doge<T> staticDir(String urlPath, String resourcePath, Map<String, String> initParams) {
        // Classpath locations are resolved against the classpath root through Doge.class. If the
        // resource is not found, the original string is kept as resourceBase and a warning is
        // logged.
        if (resourcePath.startsWith("classpath:")) {
            String path = resourcePath.substring("classpath:".length());
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            URL url = Doge.class.getResource(path);
            if (url != null) {
                resourcePath = url.toExternalForm();
            } else {
                log.warn("resource not found: classpath:{}", resourcePath);
            }
        }
        ServletHolder holder = new ServletHolder("static-" + urlPath, DefaultServlet.class);
        holder.setInitParameter("useFileMappedBuffer", "false");
        holder.setInitParameter("resourceBase", resourcePath);
        holder.setInitParameter("dirAllowed", "false");
        // With pathInfoOnly, only the part after the mapping prefix is looked up under
        // resourceBase, so "/assets/app.js" serves "/app.js" from that folder.
        holder.setInitParameter("pathInfoOnly", "true");
        holder.setInitParameter("cacheControl", "max-age=3600,public");
        // Caller init params are applied after the defaults, so they override them.
        for (Map.Entry<String, String> kv : initParams.entrySet()) {
            holder.setInitParameter(kv.getKey(), kv.getValue());
        }
        String mapping;
        if (urlPath.endsWith("/*")) {
            mapping = urlPath;
        } else if (urlPath.endsWith("/")) {
            mapping = urlPath + "*";
        } else {
            mapping = urlPath + "/*";
        }
        holder.setInitOrder(0);
        rootContext.addServlet(holder, mapping);
        return this;
    }

    /**
     * Defines a group of routes that share a common path prefix.
     *
     * @param path        the prefix to use for the grouped routes
     * @param groupRoutes a {@link Runnable} containing the definitions of the grouped routes
     * @return this {@link Doge} instance, for method chaining
     */
    public Doge<T> group(String path, Runnable groupRoutes) {
        // The lock is reentrant, so routes and filters declared inside groupRoutes re-acquire it
        // on the same thread. Another thread configuring at the same time gets
        // IllegalStateException instead.
        return tryLock(() -> {
            this.pathStack.push(DogeUtil.normalizePath(path));
            try {
                groupRoutes.run();
            } finally {
                this.pathStack.pop();
            }
            return this;
        });
    }

    /**
     * Adds a new route to the application.
     *
     * <p>This method registers a new route with the specified path and handler function.
     * The handler function will be called whenever a request is made to the specified path.
     * The path is prefixed with the paths of the enclosing groups.</p>
     *
     * @param path the path of the new route to be added.
     * @param fn   the handler function that will be called whenever a request is made to the
     *             specified path. The function takes a context of type T that provides access
     *             to the request and response objects.
     * @return the modified Doge instance.
     */
    public Doge<T> route(String path, Consumer<T> fn) {
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                // Every HTTP method reaches fn, because service is overridden rather than doGet or
                // doPost.
                fn.accept(createContext(req, res));
            }
        };
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitOrder(0);
        // multipartConfig is captured when the route is registered; changing it afterwards does
        // not affect routes already added.
        holder.getRegistration().setMultipartConfig(multipartConfig);
        holder.setAsyncSupported(true);
        return tryLock(() -> {
            this.rootContext.addServlet(holder, fullPath(path));
            return this;
        });
    }

    /**
     * Attaches a list of controllers using the configured route strategy.
     *
     * @param ctrls the list of controllers to attach
     * @return the configured Doge instance
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Doge<T> attach(List<?> ctrls) {
        for (Object ctrl : ctrls) {
            // getMethods also yields inherited public methods, including those of Object;
            // routeStrategy returning null is how such methods are skipped.
            Method[] methods = ctrl.getClass().getMethods();
            for (Method method : methods) {
                int mdf = method.getModifiers();
                if (!Modifier.isPublic(mdf) || Modifier.isStatic(mdf)) {
                    continue;
                }
                String path = routeStrategy.apply(ctrl.getClass(), method);
                if (path == null) {
                    continue;
                }
                if (method.getParameterCount() != 1) {
                    log.warn("Warning: Method {} mapped to {} ignored because it must have exactly 1 parameter.", method.getName(), path);
                } else if (!Context.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    log.warn("Warning: Method {} mapped to {} ignored because parameter is not a context", method.getName(), path);
                } else {
                    // Needed for public methods declared in non-public controller classes, which
                    // reflection otherwise refuses to invoke.
                    method.setAccessible(true);
                    Consumer<T> handler = new Consumer<>() {
                        @Override
                        @SneakyThrows
                        public void accept(T ctx) {
                            try {
                                method.invoke(ctrl, ctx);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so the controller's own exception
                                // reaches the container; SneakyThrows lets checked causes through
                                // without declaring them.
                                throw e.getCause() != null ? e.getCause() : e;
                            }
                        }
                    };
                    this.route(path, handler);
                }
            }
        }
        return this;
    }

    /**
     * Adds a filter to the application that applies to the given path.
     *
     * @param path the path to which the filter will be applied
     * @param fn   the function that defines the filter behavior
     * @return the Doge instance
     */
    public Doge<T> filter(String path, BiConsumer<T, Runnable> fn) {
        // Only REQUEST dispatches are filtered by default; forwards, includes and error dispatches
        // bypass the filter.
        return filter(path, fn, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Adds a filter to the application that applies to the given path.
     *
     * @param path      the path to which the filter will be applied
     * @param fn        the function that defines the filter behavior
     * @param dispatches the type of request to apply the filter to
     * @return the Doge instance
     */
    public Doge<T> filter(String path, BiConsumer<T, Runnable> fn, EnumSet<DispatcherType> dispatches) {
        HttpFilter filter = new HttpFilter() {
            @Override
            protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) {
                // Runnable cannot throw checked exceptions, so chain failures are wrapped in
                // RuntimeException. If fn never calls next, the request stops at this filter.
                Runnable next = () -> {
                    try {
                        chain.doFilter(req, res);
                    } catch (IOException | ServletException e) {
                        throw new RuntimeException(e);
                    }
                };
                fn.accept(createContext(req, res), next);
            }
        };
        return tryLock(() -> {
            FilterHolder holder = new FilterHolder(filter);
            // Filters must also allow async, or async requests passing through them would be
            // rejected.
            holder.setAsyncSupported(true);
            this.rootContext.addFilter(holder, fullPath(path), dispatches);
            return this;
        });
    }

    /**
     * Logs all registered servlet mappings.
     */
    public void dump() {
        Map<String, ? extends ServletRegistration> regs = rootContext.getServletContext().getServletRegistrations();
        ArrayList<String> routers = new ArrayList<>();
        for (Map.Entry<String, ? extends ServletRegistration> reg : regs.entrySet()) {
            Collection<String> mapping = reg.getValue().getMappings();
            if (mapping == null || mapping.isEmpty()) {
                continue;
            }
            // One line per servlet, with several mappings joined by commas; servlets without
            // mappings are skipped.
            routers.add(" |- " + String.join(", ", mapping));
        }
        routers.sort(String::compareTo);
        log.info("+Routers:\n" + String.join("\n", routers));
    }

    /**
     * Constructs a full path by concatenating the prefix stack with the given path.
     *
     * @param path the path to append to the prefix stack
     * @return the full path
     */
    protected String fullPath(String path) {
        StringBuilder full = new StringBuilder();
        // push adds at the head of the deque, so descending order walks the outermost group first.
        // With groups "/api" then "/v1", the pieces are "/api", "/v1", then the normalized path,
        // and the joined string is normalized once more.
        Iterator<String> descendingIterator = pathStack.descendingIterator();
        while (descendingIterator.hasNext()) {
            full.append(descendingIterator.next());
        }
        full.append(DogeUtil.normalizePath(path));
        return DogeUtil.normalizePath(full.toString());
    }

    /**
     * Creates a default thread pool used by Doge.
     *
     * @return the thread pool created by this method.
     */
    protected QueuedThreadPool createDefaultThreadPool() {
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName(Doge.class.getSimpleName());
        pool.setMinThreads(minThreads);
        pool.setMaxThreads(maxThreads);
        // idleTimeout is in milliseconds and is shared with the connector; the pool takes an int.
        pool.setIdleTimeout((int) idleTimeout);
        return pool;
    }

    /**
     * Creates a default connector used by Doge.
     *
     * @return the connector created by this method.
     */
    protected ServerConnector createDefaultConnector() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setRequestHeaderSize(requestHeaderSize);
        httpConfig.setResponseHeaderSize(responseHeaderSize);
        httpConfig.setOutputBufferSize(outputBufferSize);
        // Makes the request's scheme, host and client address follow Forwarded and X-Forwarded-*
        // headers set by a proxy.
        httpConfig.addCustomizer(new ForwardedRequestCustomizer());

        // Uses server, so this must run only after start has created it.
        ServerConnector http = new ServerConnector(
                server,
                new HttpConnectionFactory(httpConfig)
        );
        http.setPort(port);
        http.setIdleTimeout(idleTimeout);
        http.setAcceptQueueSize(acceptQueueSize);
        http.setName("HTTP/1.1");
        return http;
    }

    /**
     * Returns a matching content adapter for the specified context or the first registered adapter if no matching adapter is found.
     *
     * @param ctx the context
     * @return the matching content adapter for the specified context or the first registered adapter if no matching adapter is found
     */
    public ContentAdapter matchSupportAdaptor(Context ctx) {
        String ct = ctx.request().getContentType();
        // orElse evaluates get(0) on every call, even when a match is found, so the adapter list
        // must be non-empty; start ensures this.
        return ctx.doge()
                .adapters()
                .stream()
                .filter(a -> a.supports(ct))
                .findFirst()
                .orElse(ctx.doge().adapters().get(0));
    }

    /**
     * Executes a supplier function within a try-lock block.
     *
     * @param supplier the supplier function to execute
     * @param <R>      the type of the function's return value
     * @return the value returned by the supplier function
     * @throws IllegalStateException if the lock is held by another thread
     */
    private <R> R tryLock(Supplier<R> supplier) {
        // tryLock fails fast rather than waiting, so concurrent configuration surfaces as an error
        // instead of interleaving pushes and pops on pathStack.
        if (!configLock.tryLock()) {
            throw new IllegalStateException("Doge configuration must be single-threaded!");
        }
        try {
            return supplier.get();
        } finally {
            configLock.unlock();
        }
    }
}
