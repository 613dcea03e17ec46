// Stand-in for the outside report server that UploadManager posts app_output.json to. It listens on
// 127.0.0.1 only, keeps every uploaded report as a file, and always refuses the api key (HTTP 401):
// there is no key it accepts.
package com.safedk.infra.communication.uploads;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port); reports go to reportDir/report-N.json.
     */
    public static HttpServer start(int port, File reportDir) throws IOException {
        reportDir.mkdirs();
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, new File(reportDir, "report-" + count.incrementAndGet() + ".json").toPath());
            }
            byte[] answer = "invalid api key".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: port (0 = any free one) and the folder the reports are kept in. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Report server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
