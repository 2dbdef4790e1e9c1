package com.melravo.trace.stubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the AWS Lambda Runtime API (2018-06-01), which a custom runtime polls for invocations. It listens on
 * 127.0.0.1, speaking just enough HTTP/1.1 for one request a connection, and writes header names as the API does
 * (the JDK's HTTP server would change their case). It hands out the events it is given, one invocation each, on
 * <code>/2018-06-01/runtime/invocation/next</code> with the <code>Lambda-Runtime-*</code> headers; it prints and
 * keeps what comes back on <code>/response</code>, <code>/error</code> and <code>/init/error</code>.
 * <p>
 * Start by hand: <code>java -cp stubs/target/stubs.jar com.melravo.trace.stubs.LambdaRuntimeApi &lt;port&gt;
 * &lt;event JSON&gt;...</code>. It stops once every event is answered, or the runtime reported an init error.
 */
public class LambdaRuntimeApi implements Closeable {

    private static final String PREFIX = "/2018-06-01/runtime/";
    /**
     * Every ARN handed out here carries one fixed region and account, whereas the real API gives
     * the invoked function's own ARN.
     */
    private static final String FUNCTION_ARN = "arn:aws:lambda:us-east-1:000000000000:function:";

    /**
     * What the runtime posted back: the kind (<code>response</code>, <code>error</code> or <code>init/error</code>),
     * the invocation it answers (null for an init error) and the body.
     */
    public static class Answer {

        public final String kind;
        public final String requestId;
        public final String body;

        Answer(String kind, String requestId, String body) {
            this.kind = kind;
            this.requestId = requestId;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + (requestId != null ? " of " + requestId : "") + ": " + body;
        }
    }

    private final ServerSocket serverSocket;
    private final String functionName;
    private final long timeoutMillis;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Answer> answers = new LinkedBlockingQueue<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final PrintStream console = System.out;

    public LambdaRuntimeApi(int port, String functionName, long timeoutMillis) throws IOException {
        this.functionName = functionName;
        this.timeoutMillis = timeoutMillis;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        newThread(this::accept).start();
    }

    private static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "runtime-api");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * @return the address to give the runtime as <code>AWS_LAMBDA_RUNTIME_API</code>
     */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * Stops; a runtime waiting for its next invocation gets its connection closed.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    /**
     * Queues an event for the next invocation.
     */
    public void addEvent(String event) {
        events.add(event);
    }

    /**
     * Waits for the next answer of the runtime.
     *
     * @return the answer, or null if none came in time
     */
    public Answer next(long timeoutMillis) throws InterruptedException {
        return answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void accept() {
        try {
            while (true) {
                Socket connection = serverSocket.accept();
                connections.add(connection);
                newThread(() -> serve(connection)).start();
            }
        } catch (IOException closed) {
            // The stand-in was closed
        }
    }

    private void serve(Socket connection) {
        try (Socket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String path = readLine(in).split(" ")[1];
            int contentLength = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // Every header except Content-Length is ignored here. That includes the
                // Lambda-Runtime-Function-Error-Type that an error post carries, which the real
                // API reads.
                if (line.toLowerCase(Locale.ENGLISH).startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
                }
            }
            byte[] body = new byte[contentLength];
            for (int read = 0; read < contentLength; ) {
                read += in.read(body, read, contentLength - read);
            }
            handle(path.substring(PREFIX.length()), new String(body, StandardCharsets.UTF_8), socket.getOutputStream());
        } catch (IOException | InterruptedException | RuntimeException closed) {
            // The connection or the stand-in was closed
        } finally {
            connections.remove(connection);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void handle(String path, String body, OutputStream out) throws IOException, InterruptedException {
        if (path.equals("invocation/next")) {
            String event = events.take();
            String requestId = UUID.randomUUID().toString();
            console.println("[runtime-api] invocation " + requestId + ": " + event);
            respond(out, "200 OK", event,
                    "Lambda-Runtime-Aws-Request-Id: " + requestId,
                    "Lambda-Runtime-Deadline-Ms: " + (System.currentTimeMillis() + timeoutMillis),
                    "Lambda-Runtime-Invoked-Function-Arn: " + FUNCTION_ARN + functionName,
                    "Lambda-Runtime-Trace-Id: Root=1-" + Long.toHexString(System.currentTimeMillis() / 1000) + "-"
                            + requestId.replace("-", "").substring(0, 24) + ";Sampled=1");
            return;
        }
        Answer answer;
        if (path.equals("init/error")) {
            answer = new Answer("init/error", null, body);
        } else if (path.startsWith("invocation/") && (path.endsWith("/response") || path.endsWith("/error"))) {
            String[] parts = path.split("/");
            answer = new Answer(parts[2], parts[1], body);
        } else {
            respond(out, "404 Not Found", "{}");
            return;
        }
        console.println("[runtime-api] " + answer);
        respond(out, "202 Accepted", "{\"status\":\"OK\"}");
        answers.add(answer);
    }

    private static void respond(OutputStream out, String status, String body, String... headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        head.append("Content-Type: application/json\r\nContent-Length: ").append(bytes.length)
                .append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        LambdaRuntimeApi runtimeApi = new LambdaRuntimeApi(Integer.parseInt(args[0]), "function", 30000);
        for (int i = 1; i < args.length; i++) {
            runtimeApi.addEvent(args[i]);
        }
        System.out.println("[runtime-api] listening at " + runtimeApi.address() + " with " + (args.length - 1) + " events");
        for (int answered = 1; answered < args.length; answered++) {
            if ("init/error".equals(runtimeApi.next(Long.MAX_VALUE).kind)) {
                break;
            }
        }
        runtimeApi.close();
    }
}
