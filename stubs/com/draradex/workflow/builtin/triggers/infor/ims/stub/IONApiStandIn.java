/*
 * Stand-in for the Infor ION API: its OAuth 2.0 token endpoint and the Data Catalog.
 * A small HTTP server on loopback issues bearer tokens, by the password grant, to the one client and
 * service account it is configured with, and serves Data Catalog schema files ("<name>.json") from a
 * folder. ionApi() gives the matching .ionapi credentials file that points the engine's ION client at it.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.stub;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

public class IONApiStandIn {

    private static final Logger log = LoggerFactory.getLogger(IONApiStandIn.class);

    private static final String TENANT = "TST";
    private static final String TOKEN_PATH = "token.oauth2";
    private static final String CATALOG_PATH = "/" + TENANT + "/IONSERVICES/datacatalog/v1/object/";
    private static final int EXPIRES_IN = 3600;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String serviceAccountKey;
    private final String serviceAccountSecret;
    private final Path schemaFolder;
    // issued access token -> expiry time in millis
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private IONApiStandIn(int port, String clientId, String clientSecret, String serviceAccountKey,
                          String serviceAccountSecret, Path schemaFolder) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.serviceAccountKey = serviceAccountKey;
        this.serviceAccountSecret = serviceAccountSecret;
        this.schemaFolder = schemaFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + TENANT + "/as/" + TOKEN_PATH, this::token);
        server.createContext(CATALOG_PATH, this::schema);
        server.start();
    }

    /**
     * Starts the stand-in on a loopback port (0 picks a free one).
     */
    public static IONApiStandIn start(int port, String clientId, String clientSecret, String serviceAccountKey,
                                      String serviceAccountSecret, Path schemaFolder) throws IOException {
        IONApiStandIn standIn = new IONApiStandIn(port, clientId, clientSecret, serviceAccountKey, serviceAccountSecret, schemaFolder);
        log.info("ION API stand-in listening on {}, schemas from {}", standIn.url(), schemaFolder.toAbsolutePath());
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * The .ionapi credentials file (JSON) that points at this stand-in.
     */
    public String ionApi() {
        ObjectNode ionApi = Json.newObject()
                .put("ti", TENANT)
                .put("cn", "IONApiStandIn")
                .put("ci", clientId)
                .put("cs", clientSecret)
                .put("iu", url())
                .put("pu", url() + "/" + TENANT + "/as/")
                .put("ot", TOKEN_PATH)
                .put("saak", serviceAccountKey)
                .put("sask", serviceAccountSecret);
        return Json.prettyPrint(ionApi);
    }

    public void stop() {
        server.stop(0);
    }

    // POST {pu}{ot}: password grant with HTTP Basic client authentication.
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            refuse(exchange, "invalid_client", "Client authentication failed");
        } else if (!"password".equals(form.get("grant_type"))) {
            refuse(exchange, "unsupported_grant_type", "Only the password grant is supported");
        } else if (!serviceAccountKey.equals(form.get("username")) || !serviceAccountSecret.equals(form.get("password"))) {
            refuse(exchange, "invalid_grant", "Wrong service account key or secret");
        } else {
            String accessToken = UUID.randomUUID().toString();
            tokens.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000L);
            send(exchange, 200, Json.stringify(Json.newObject()
                    .put("access_token", accessToken)
                    .put("token_type", "Bearer")
                    .put("expires_in", EXPIRES_IN)));
        }
    }

    // GET {iu}/{ti}/IONSERVICES/datacatalog/v1/object/{name}: the schema file <name>.json of the folder.
    private void schema(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            refuse(exchange, "invalid_token", "Missing, unknown or expired bearer token");
            return;
        }
        String name = exchange.getRequestURI().getPath().substring(CATALOG_PATH.length());
        Path file = schemaFolder.resolve(name + ".json");
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(exchange, 404, Json.stringify(Json.newObject().put("message", "No schema " + name)));
        } else {
            send(exchange, 200, Files.readString(file, StandardCharsets.UTF_8));
        }
    }

    private void refuse(HttpExchange exchange, String error, String description) throws IOException {
        log.warn("ION API stand-in refused {}: {}", exchange.getRequestURI(), description);
        send(exchange, 401, Json.stringify(Json.newObject().put("error", error).put("error_description", description)));
    }

    private void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: port (0 for a free one), schema folder, client id, client secret, service account key,
     * service account secret, and optionally the .ionapi file to write. The .ionapi JSON is also printed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 6) {
            System.err.println("usage: IONApiStandIn <port> <schemaFolder> <clientId> <clientSecret> <serviceAccountKey> <serviceAccountSecret> [<ionapiFile>]");
            System.exit(2);
        }
        IONApiStandIn standIn = start(Integer.parseInt(args[0]), args[2], args[3], args[4], args[5], Path.of(args[1]));
        if (args.length > 6) {
            Files.writeString(Path.of(args[6]), standIn.ionApi(), StandardCharsets.UTF_8);
            System.out.println("Wrote " + Path.of(args[6]).toAbsolutePath());
        }
        System.out.println(standIn.ionApi());
    }
}
