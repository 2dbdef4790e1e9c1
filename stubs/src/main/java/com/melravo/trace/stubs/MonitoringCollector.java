package com.melravo.trace.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the monitoring collector, the remote service that the REST reporters POST monitoring data to
 * (<code>monitoring-data</code>, <code>composite-monitoring-data</code>). It listens on 127.0.0.1, answers every POST
 * with 200, prints what it receives and keeps it for the caller to look at. It stores, checks and forwards nothing.
 * <p>
 * Start by hand: <code>java -cp stubs/target/classes com.melravo.trace.stubs.MonitoringCollector [port]</code>
 * (3333 by default, the port of <code>melravo.report.rest.local=true</code>).
 */
public class MonitoringCollector implements Closeable {

    /**
     * One request received by the collector.
     */
    public static class Received {

        public final String path;
        public final String authorization;
        public final String body;

        Received(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return "POST " + path + " (Authorization: " + authorization + ")\n" + body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    /**
     * The console at start: what the collector prints is not taken for the output of a program it runs beside.
     */
    private final PrintStream console = System.out;

    public MonitoringCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the base URL of the collector, such as <code>http://127.0.0.1:3333/</code>
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Waits for the next request that the collector receives.
     *
     * @param timeoutMillis how long to wait
     * @return the request, or null if none came in time
     */
    public Received next(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes every request received so far.
     */
    public List<Received> drain() {
        List<Received> all = new ArrayList<>();
        received.drainTo(all);
        return all;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("Authorization"), read(exchange.getRequestBody()));
        console.println("[collector] " + request);
        received.add(request);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    static String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MonitoringCollector collector = new MonitoringCollector(args.length > 0 ? Integer.parseInt(args[0]) : 3333);
        System.out.println("[collector] listening at " + collector.baseUrl());
    }
}
