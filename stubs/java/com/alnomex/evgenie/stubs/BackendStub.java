/*
 * Stand-in for the app's sign-in backend (accounts, devices, nickname check, password change,
 * avatars), which cannot be reached from here. It listens on 127.0.0.1 and the app reaches it
 * through the preference "key_pref_backend_url" (ResourceFacade.getBackendUrl()). It serves the
 * calls of backend.BackendRestService and answers each from the state it keeps in memory: the users
 * registered through it (email, nickname, password, secret questions), the devices of each user with
 * their state, the tokens it issued, and avatar images given to it with putAvatar. The sync token of
 * a sync login is random; the sync gateway stand-in does not check it.
 */
package com.alnomex.evgenie.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * An HttpServer on the loopback address passes every request to serve, which reads the body and
 * then, under the object's lock, lets answer pick a handler by HTTP method and path. serve then
 * turns the handler's Reply into a JSON body, PNG bytes or no body, and a RuntimeException while
 * answering, such as unreadable JSON, becomes a 400 reply. Login and sync login match
 * email_or_name and password against the registered users and store a new random token with a
 * 24-hour expiry. getUser, createDevice, changePassword and getAvatar read the token from the
 * EVGENIE_TOKEN header and accept it only if it is in that map and has not expired. putAvatar,
 * setDeviceState and getDeviceState change or read the same in-memory state, locked on the same
 * object, and start must run before getBaseUrl or stop because both use the server it creates.
 */
public class BackendStub {
    private static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;
    private static final int SUGGESTION_COUNT = 3;

    private static final class User {
        String did;
        String email;
        String pseudo;
        String password;
        JsonArray secretQuestions;
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        byte[] avatar;
    }

    private static final class Token {
        final User user;
        final long expires;

        Token(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** A reply: HTTP status and JSON body (null for none). */
    private static final class Reply {
        final int status;
        final JsonObject body;
        final byte[] bytes;

        Reply(int status, JsonObject body) {
            this(status, body, null);
        }

        Reply(int status, JsonObject body, byte[] bytes) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
        }
    }

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Token> backendTokens = new HashMap<>();
    private HttpServer server;

    /** A server on a free port. */
    public BackendStub() {
        this(0);
    }

    /** A server on the given port, or on a free one when port is 0. */
    public BackendStub(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:41234", to store in the app's preference. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server on the port given as first argument (default: a free one) and prints its URL. */
    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println("Backend stand-in at " + stub.getBaseUrl());
    }

    /** Gives the user (email or nickname) an avatar image, served by GET /avatars/{md5 of email}. */
    public synchronized boolean putAvatar(String emailOrName, byte[] image) {
        User user = findUser(emailOrName);
        if (user != null) {
            user.avatar = image;
        }
        return user != null;
    }

    /** Sets a device's state as another device of the user would (e.g. "LOST", "SUSPENDED", "ACTIVE"). */
    public synchronized boolean setDeviceState(String emailOrName, String deviceUuid, String state) {
        User user = findUser(emailOrName);
        JsonObject device = user == null ? null : user.devices.get(deviceUuid);
        if (device != null) {
            device.addProperty("deviceState", state);
        }
        return device != null;
    }

    /** The state of a device of the user, null when the user has no such device. */
    public synchronized String getDeviceState(String emailOrName, String deviceUuid) {
        User user = findUser(emailOrName);
        JsonObject device = user == null ? null : user.devices.get(deviceUuid);
        return device == null ? null : state(device);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange, body);
            }
        } catch (RuntimeException e) {
            // unreadable JSON or a value of the wrong type
            reply = error(400, "Bad request: " + e.getMessage());
        }
        byte[] out = reply.bytes != null ? reply.bytes
                : reply.body != null ? reply.body.toString().getBytes(StandardCharsets.UTF_8) : null;
        exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? "image/png" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, out == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    private Reply answer(String method, String path, HttpExchange exchange, String body) {
        String token = exchange.getRequestHeaders().getFirst("EVGENIE_TOKEN");
        if ("POST".equals(method) && "/login".equals(path)) {
            return login(json(body));
        } else if ("POST".equals(method) && "/sync/login".equals(path)) {
            return syncLogin(exchange.getRequestHeaders().getFirst("EVGENIE_DEVICE"), json(body));
        } else if ("GET".equals(method) && path.startsWith("/users/")) {
            return getUser(token, path.substring("/users/".length()));
        } else if ("POST".equals(method) && "/users".equals(path)) {
            return registerUser(json(body));
        } else if ("POST".equals(method) && "/devices".equals(path)) {
            return createDevice(token, json(body));
        } else if ("POST".equals(method) && "/devices/found".equals(path)) {
            return deviceFound(json(body));
        } else if ("PUT".equals(method) && "/password".equals(path)) {
            return changePassword(token, json(body));
        } else if ("POST".equals(method) && "/names/check".equals(path)) {
            return checkName(json(body));
        } else if ("GET".equals(method) && path.startsWith("/avatars/")) {
            return getAvatar(token, path.substring("/avatars/".length()));
        }
        return error(404, "No call " + method + " " + path);
    }

    // ---- the calls

    private Reply login(JsonObject message) {
        User user = authenticate(message);
        if (user == null) {
            return error(401, "Wrong name or password");
        }
        Token token = new Token(user, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        String id = issue(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("ticloud_token", id);
        reply.addProperty("ticloud_token_expires", format("yyyy-MM-dd'T'HH:mm:ss'Z'", token.expires));
        reply.addProperty("user_did", user.did);
        return new Reply(200, reply);
    }

    private Reply syncLogin(String deviceUuid, JsonObject message) {
        User user = authenticate(message);
        if (user == null) {
            return error(401, "Wrong name or password");
        }
        if (deviceUuid == null || deviceUuid.isEmpty()) {
            return error(400, "No device");
        }
        JsonObject device = user.devices.get(deviceUuid);
        if (device == null) {
            return error(409, "Device not registered");
        }
        if ("SUSPENDED".equals(state(device))) {
            return error(404, "Device suspended");
        }
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        JsonObject reply = new JsonObject();
        reply.addProperty("device_lost", "LOST".equals(state(device)));
        reply.addProperty("ticloud_token", issue(new Token(user, expires)));
        reply.addProperty("tisynch_token", randomHex(24));
        reply.addProperty("tisynch_token_expires", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", expires));
        reply.addProperty("user_did", user.did);
        return new Reply(200, reply);
    }

    private Reply getUser(String token, String did) {
        if (valid(token) == null) {
            return error(401, "Not logged in");
        }
        for (User user : users) {
            if (user.did.equals(did)) {
                return new Reply(200, userMessage(user));
            }
        }
        return error(404, "No user " + did);
    }

    private Reply registerUser(JsonObject message) {
        JsonObject user = object(message, "user");
        JsonObject device = object(message, "device");
        if (user == null || device == null) {
            return error(400, "A user and a device are needed");
        }
        String email = string(user, "mainEmail");
        String password = string(user, "password");
        String pseudo = string(user, "pseudo") != null ? string(user, "pseudo") : string(user, "nickName");
        String uuid = string(device, "uuid");
        if (email == null || password == null || uuid == null) {
            return error(422, "Email, password and device uuid are required");
        }
        for (User other : users) {
            if (other.email.equalsIgnoreCase(email) || (pseudo != null && pseudo.equalsIgnoreCase(other.pseudo))) {
                return error(409, "Email or nickname already registered");
            }
        }
        if (owner(uuid) != null) {
            return error(424, "Device belongs to another account");
        }
        User created = new User();
        created.did = randomHex(16);
        created.email = email;
        created.pseudo = pseudo;
        created.password = password;
        created.secretQuestions = user.has("secretQuestions") && user.get("secretQuestions").isJsonArray()
                ? user.getAsJsonArray("secretQuestions") : new JsonArray();
        created.devices.put(uuid, device);
        users.add(created);
        return new Reply(201, userMessage(created));
    }

    private Reply createDevice(String token, JsonObject message) {
        Token session = valid(token);
        if (session == null) {
            return error(401, "Not logged in");
        }
        JsonObject device = object(message, "device");
        if (device == null) {
            return error(400, "No device");
        }
        String uuid = string(device, "uuid");
        if (uuid == null) {
            return error(422, "Device uuid is required");
        }
        User owner = owner(uuid);
        if (owner != null && owner != session.user) {
            return error(409, "Device belongs to another account");
        }
        session.user.devices.put(uuid, device);
        return new Reply(owner == null ? 201 : 202, device);
    }

    private Reply deviceFound(JsonObject message) {
        User user = authenticate(message);
        if (user == null) {
            return error(401, "Wrong name or password");
        }
        String uuid = string(message, "device_uuid");
        JsonObject device = uuid == null ? null : user.devices.get(uuid);
        if (device == null) {
            return error(404, "No such device");
        }
        if ("LOST".equals(state(device))) {
            device.addProperty("deviceState", "ACTIVE");
        }
        return new Reply(200, device);
    }

    private Reply changePassword(String token, JsonObject message) {
        Token session = valid(token);
        if (session == null) {
            return error(401, "Not logged in");
        }
        String current = string(message, "current_password");
        String next = string(message, "new_password");
        if (next == null || next.isEmpty()) {
            return error(422, "A new password is required");
        }
        if (!session.user.password.equals(current)) {
            return error(403, "Current password is wrong");
        }
        session.user.password = next;
        return new Reply(204, null);
    }

    private Reply checkName(JsonObject message) {
        String name = string(message, "nick_name");
        if (name == null || name.trim().isEmpty()) {
            return error(400, "No name");
        }
        name = name.trim();
        JsonObject reply = new JsonObject();
        JsonArray suggestions = new JsonArray();
        boolean available = !taken(name);
        for (int n = 1; !available && suggestions.size() < SUGGESTION_COUNT; n++) {
            if (!taken(name + n)) {
                suggestions.add(name + n);
            }
        }
        reply.addProperty("available", available);
        reply.add("suggestions", suggestions);
        return new Reply(200, reply);
    }

    private Reply getAvatar(String token, String id) {
        if (valid(token) == null) {
            return error(401, "Not logged in");
        }
        for (User user : users) {
            if ((id.equals(user.did) || id.equals(md5(user.email.trim().toLowerCase(Locale.US)))) && user.avatar != null) {
                return new Reply(200, null, user.avatar);
            }
        }
        return error(404, "No avatar " + id);
    }

    // ---- state

    private User findUser(String emailOrName) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(emailOrName) || emailOrName.equalsIgnoreCase(user.pseudo)) {
                return user;
            }
        }
        return null;
    }

    private User authenticate(JsonObject message) {
        String name = string(message, "email_or_name");
        User user = name == null ? null : findUser(name);
        return user != null && user.password.equals(string(message, "password")) ? user : null;
    }

    private User owner(String deviceUuid) {
        for (User user : users) {
            if (user.devices.containsKey(deviceUuid)) {
                return user;
            }
        }
        return null;
    }

    private boolean taken(String name) {
        for (User user : users) {
            if (name.equalsIgnoreCase(user.pseudo)) {
                return true;
            }
        }
        return false;
    }

    private Token valid(String id) {
        Token token = id == null ? null : backendTokens.get(id);
        return token != null && token.expires > System.currentTimeMillis() ? token : null;
    }

    private String issue(Token token) {
        String id = randomHex(24);
        backendTokens.put(id, token);
        return id;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String state(JsonObject device) {
        return string(device, "deviceState");
    }

    private static JsonObject userMessage(User user) {
        JsonObject message = new JsonObject();
        message.addProperty("did", user.did);
        message.addProperty("pseudo", user.pseudo);
        message.addProperty("main_email", user.email);
        return message;
    }

    // ---- JSON and formats

    private static JsonObject json(String body) {
        JsonElement element = new JsonParser().parse(body);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("a JSON object is expected");
        }
        return element.getAsJsonObject();
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, body);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
