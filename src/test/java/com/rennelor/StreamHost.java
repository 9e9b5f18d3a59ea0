/*
 * Serves fixed HTTP responses on a loopback port picked by the system: a remote audio file, a web
 * page, a status page and a download that stalls halfway. The constructor registers every handler
 * and starts the server. url builds addresses from the bound port, and close frees any stalled
 * handler before stopping the server.
 */
package com.rennelor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * The stream host on a free loopback port: an audio file, an HTML page, a Shoutcast status line at
 * /7.html, and /slow, which sends half a file and waits for the latch before the rest.
 */
final class StreamHost implements AutoCloseable {
    /**
     * 40000 zero bytes, so /slow sends 20000 before waiting and 20000 after.
     */
    static final byte[] AUDIO = new byte[40000];
    /**
     * The song title has a comma of its own, so only the first six commas may separate fields.
     */
    static final String STATUS = "12,1,30,100,25,128,Artist - Song, with comma";
    /**
     * Counted down once, by a test or by close; until then every /slow handler stays blocked.
     */
    final CountDownLatch slowRest = new CountDownLatch(1);
    private final HttpServer server;

    StreamHost() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/remote.wav", exchange -> send(exchange, "audio/wav", AUDIO));
        server.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8", "<p>hi</p>".getBytes()));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                ("<html><body>" + STATUS + "</body></html>").getBytes()));
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared before the pause, so while the handler waits a client
            // has a short body, not an ended one.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                // Flushing pushes the first half out now, so a client can read it while the
                // handler blocks.
                out.flush();
                slowRest.await();
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // The latch is released first so a blocked /slow handler can return; stop(0) does not wait
        // for open exchanges.
        slowRest.countDown();
        server.stop(0);
    }
}
