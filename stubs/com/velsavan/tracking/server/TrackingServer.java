// Stand-in for the tracking server (outside code): listens on loopback, prints each request it
// receives (method, path and body) and answers 200. Start: java -cp target/classes
// com.velsavan.tracking.server.TrackingServer [port], 8765 by default, as the shipped settings say.
package com.velsavan.tracking.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingServer
{
    public static final int PORT = 8765;

    /** Each request answered, as "METHOD path body". */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TrackingServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            System.out.println("TrackingServer: " + request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.add(request);
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
