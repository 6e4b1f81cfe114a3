/*
 * Stand-in for the Hiopos back office, for runs and tests on this machine (JDK only):
 *   java stubs/hiopos/HioposBackOffice.java <port> <email> <password> <customers file>
 * The customers file has a customer a line: phone;name;address.
 * POST /login {"email","password"} answers {"token"}, or 401 for other credentials.
 * GET /customers?phone=... with "Authorization: Bearer <token>" answers {"name","address"},
 * 401 without a token that login gave, 404 when no customer has that phone.
 */
package hiopos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HioposBackOffice {

    public static void main(String[] args) throws IOException {
        String email = args[1];
        String password = args[2];
        Map<String, String[]> customers = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[3]), StandardCharsets.UTF_8)) {
            String[] fields = line.split(";", 3);
            if (fields.length == 3) customers.put(fields[0].trim(), fields);
        }
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (email.equals(field(body, "email")) && password.equals(field(body, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(exchange, 200, "{\"token\":\"" + token + "\"}");
            } else {
                answer(exchange, 401, "{\"error\":\"wrong email or password\"}");
            }
        });
        server.createContext("/customers", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String query = exchange.getRequestURI().getQuery();
            String[] customer = customers.get(query != null && query.startsWith("phone=") ? query.substring(6) : "");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, "{\"error\":\"login first\"}");
            } else if (customer == null) {
                answer(exchange, 404, "{\"error\":\"no such customer\"}");
            } else {
                answer(exchange, 200, "{\"name\":\"" + escape(customer[1]) + "\",\"address\":\""
                        + escape(customer[2]) + "\"}");
            }
        });
        server.start();
        System.out.println("Hiopos stand-in on port " + args[0] + " with " + customers.size() + " customers");
    }

    /** The string value of a JSON field; escapes as \\x and \\uXXXX. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).length() == 5 ? String.valueOf((char) Integer.parseInt(e.group(1).substring(1), 16)) : e.group(1)));
    }

    private static String escape(String value) {
        return value.trim().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
