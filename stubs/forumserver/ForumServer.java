// Stand-in for the forum's server, which can't be had here: a small HTTP server (JDK only) that answers the
// app's client (com.wellaren.remote.api.ForumApiClient) from a data file of members, threads, guests and
// config flags. Start: java stubs/forumserver/ForumServer.java PORT stubs/forumserver/forum.properties
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
    private final Properties data = new Properties();
    /** Login names of the members signed in now. */
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public ForumServer(int port, Path dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ForumServer forum = new ForumServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Forum server on http://localhost:" + forum.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/config":
                answer = config();
                break;
            case "/signin":
                answer = signIn(form.get("name"), form.get("password"));
                break;
            case "/signout":
                answer = signOut(form.get("name"), form.get("password"));
                break;
            case "/statistics":
                answer = statistics();
                break;
            default:
                answer = failure("The forum does not know this call.");
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String config() {
        StringBuilder flags = new StringBuilder();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("config.")) {
                flags.append(flags.length() == 0 ? "" : ",").append(quote(key.substring(7))).append(':').append(quote(data.getProperty(key)));
            }
        }
        return success("{" + flags + "}");
    }

    /** A member's password, id, avatar URL and active flag; null for no such member or a wrong password. */
    private String[] member(String name, String password) {
        String member = data.getProperty("member." + name);
        String[] fields = member == null ? null : member.split(",", -1);
        return fields != null && fields[0].equals(password) ? fields : null;
    }

    private String signIn(String name, String password) {
        String[] member = member(name, password);
        if (member == null) {
            return failure("Wrong login name or password.");
        }
        online.add(name);
        return success("{\"id\":" + quote(member[1]) + ",\"name\":" + quote(name) + ",\"avatarUrl\":" + quote(member[2]) + "}");
    }

    private String signOut(String name, String password) {
        if (member(name, password) == null) {
            return failure("Wrong login name or password.");
        }
        return online.remove(name) ? success("{}") : failure(name + " was not signed in.");
    }

    private String statistics() {
        long threads = 0, posts = 0, members = 0, active = 0;
        for (String key : data.stringPropertyNames()) {
            String[] fields = data.getProperty(key).split(",", -1);
            if (key.startsWith("thread.")) {
                threads++;
                posts += Long.parseLong(fields[1].trim());
            } else if (key.startsWith("member.")) {
                members++;
                active += fields[3].trim().equals("1") ? 1 : 0;
            }
        }
        long guests = Long.parseLong(data.getProperty("guests").trim());
        return success("{\"totalThreads\":" + threads + ",\"totalPosts\":" + posts + ",\"totalMembers\":" + members
                + ",\"activeMembers\":" + active + ",\"totalOnline\":" + (online.size() + guests) + ",\"guestOnline\":" + guests + "}");
    }

    private static String success(String data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
