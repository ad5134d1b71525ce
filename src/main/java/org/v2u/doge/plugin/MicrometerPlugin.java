/*
 * Collects Prometheus metrics: JVM and process meters are bound in init, along with a request
 * timer filter and a /metrics endpoint that serves the scrape output. Jetty thread pool and
 * connector meters are bound in beforeStart because they need the server's thread pool and
 * connector list. All meters go into one registry, which the getter exposes.
 */
package org.v2u.doge.plugin;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.time.Duration;

import org.eclipse.jetty.server.ServerConnector;
import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;

public class MicrometerPlugin implements DogePlugin {
  /**
   * One registry per plugin instance; the filter, the endpoint, and the Jetty binders all write to
   * or read from it.
   */
  private final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

  @Override
  public void init(Doge<?> doge) {
    // 绑定 JVM 指标
    new ClassLoaderMetrics().bindTo(registry);
    new JvmMemoryMetrics().bindTo(registry);
    new JvmGcMetrics().bindTo(registry);
    new ProcessorMetrics().bindTo(registry);
    new JvmThreadMetrics().bindTo(registry);


    doge.filter("/*", (ctx, next) -> {
      // Nanosecond start time; only the difference taken in the finally block is meaningful.
      var start = System.nanoTime();

      // 用匹配到的路由模式而不是原始 URI，避免每个不同路径都注册一个新的 timer
      var path = ctx.request().getHttpServletMapping().getPattern();
      var method = ctx.method();

      // Recording in finally times requests even when a later handler throws; status is read after
      // next runs so it reflects the final response.
      try {
        next.run(); // 执行业务逻辑或后续插件
      } finally {
        var duration = System.nanoTime() - start;
        var status = ctx.response().getStatus();
        // One timer exists per distinct uri, method, and status combination, for example GET on
        // the same pattern with 200 and 404 gives two timers.
        registry.timer("http.server.requests",
            "uri", path,
            "method", method,
            "status", String.valueOf(status))
          .record(Duration.ofNanos(duration));
      }
    });

    doge.route("/metrics", ctx -> {
      // This is the Prometheus text exposition format that scrapers expect.
      ctx.response().setContentType("text/plain; version=0.0.4; charset=utf-8");
      try {
        ctx.response().getWriter().write(registry.scrape());
      } catch (Exception e) {
        // The writer can throw a checked IOException, which the route lambda cannot declare, so it
        // is wrapped.
        throw new RuntimeException(e);
      }
    });

  }

  @Override
  public void beforeStart(Doge<?> doge) {
    // 绑定 Jetty 线程池指标
    new JettyServerThreadPoolMetrics(doge.server().getThreadPool(), Tags.empty()).bindTo(registry);

    // 绑定连接器指标
    for (var connector : doge.server().getConnectors()) {
      // Only ServerConnector instances present at this point are instrumented; connectors added
      // later get no connection metrics.
      if (connector instanceof ServerConnector serverConnector) {
        // 作为 Bean 注册到 Connector
        var metrics = new JettyConnectionMetrics(registry, serverConnector);
        // Added as a bean so the connector drives the metrics through its connection lifecycle
        // events.
        serverConnector.addBean(metrics);
      }
    }
  }

  public PrometheusMeterRegistry getRegistry() {
    return registry;
  }
}
