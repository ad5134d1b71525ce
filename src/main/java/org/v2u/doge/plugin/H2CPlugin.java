/*
 * Adds a second Jetty connector on the given port that speaks both HTTP/1.1 and cleartext HTTP/2.
 * It builds one HttpConfiguration from the server's header and buffer sizes and shares it between
 * both protocol factories, so both protocols get the same limits. The connector is attached during
 * init and its port is logged once the server has started.
 */
package org.v2u.doge.plugin;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;

@Slf4j
public class H2CPlugin implements DogePlugin {
  private final int port;

  public H2CPlugin(int port) {
    this.port = port;
  }

  @Override
  public void init(Doge<?> doge) {
    // Uses the same Jetty server instance as the host, so this connector runs alongside any others
    // already added.
    var server = doge.server();

    // 1. 构建标准的 HTTP 配置
    var httpConfig = new HttpConfiguration();
    httpConfig.setSendServerVersion(false); // 隐藏版本号
    httpConfig.addCustomizer(new ForwardedRequestCustomizer()); // 支持代理 Header

    // 显式设置 Header 与输出 Buffer 大小
    httpConfig.setRequestHeaderSize(doge.requestHeaderSize());
    httpConfig.setResponseHeaderSize(doge.responseHeaderSize());
    httpConfig.setOutputBufferSize(doge.outputBufferSize());

    // HTTP/1.1 comes first, making it the connector's default protocol; the h2c factory lets the
    // same port carry HTTP/2 without TLS.
    var http1 = new HttpConnectionFactory(httpConfig);
    var h2c = new HTTP2CServerConnectionFactory(httpConfig);

    var connector = new ServerConnector(server, http1, h2c);
    connector.setPort(port);
    // The name is built from the port, giving "h2c-8081" for port 8081.
    connector.setName("h2c-" + port);

    server.addConnector(connector);
  }

  @Override
  public void afterStart(Doge<?> doge) {
    log.info("doge h2c started on port: {}", port);
  }
}
