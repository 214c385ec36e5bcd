// Stand-in for the notification server, which commands the app and can't be had here.
// java stubs/NotificationServer.java PORT FILE: answers each POST with the notification JSON in FILE,
// serves the other files of FILE's folder to GET (404 when missing), and prints every request with its query and body.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NotificationServer {

    public static void main(String[] args) throws Exception {
        Path notification = Paths.get(args[1]).toAbsolutePath();
        Path folder = notification.getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            Path file = exchange.getRequestMethod().equals("POST") ? notification
                    : folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] answer = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Notification server on port " + args[0] + ", answering POSTs with " + notification);
    }
}
