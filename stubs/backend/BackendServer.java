package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that keeps its state in memory and does the server's
 * work for the endpoints the app calls under {@code /service/}.
 * <ul>
 * <li>GET phoneNoVerification/{mobile}: makes a random 6-digit code for the number and "sends"
 * it: prints the SMS on standard output and keeps it ({@link #lastOtp}).</li>
 * <li>GET userbymobile/{mobile}: checks x-clove-auth-token (Base64 of "mobile:code") and
 * answers the user of that number, or ERROR for a number it does not know.</li>
 * <li>DELETE removeUser: removes the user named by x-clovenet-id, for its number's token.</li>
 * <li>PUT updateUserPhoneNo: moves a user to a new, verified number.</li>
 * <li>POST signup, PUT users/{id}: creates or edits a profile, with its picture; GET
 * images/{name} serves the pictures.</li>
 * </ul>
 * Answers are JSON objects {"status": "OK"|"ERROR", ...}. A wrong code on userbymobile is a 500
 * answer, a missing or wrong token elsewhere a 401 one. Tests set up state with the admin calls
 * {@link #addUser} and read it with {@link #lastOtp} and {@link #userByMobile}.
 */
public class BackendServer {

    /** One endpoint: answers a call. */
    private interface Endpoint {
        Reply handle(Call call) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** mobile number -> the last code sent to it */
    private final Map<String, String> otps = new HashMap<>();
    /** user id -> user, with the keys of the app's UserDataModel */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** picture name -> JPEG bytes */
    private final Map<String, byte[]> images = new HashMap<>();
    private int lastUserId = 0;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        endpoints.put("GET phoneNoVerification", this::sendOtp);
        endpoints.put("GET userbymobile", this::userByMobile);
        endpoints.put("DELETE removeUser", this::removeUser);
        endpoints.put("PUT updateUserPhoneNo", this::updatePhoneNumber);
        endpoints.put("POST signup", this::signUp);
        endpoints.put("PUT users", this::editProfile);
        endpoints.put("GET images", this::image);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app's requests go to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
    }

    /** The code last sent by SMS to the number, or null. */
    public synchronized String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** Admin: stores a user as the server knows it (UserDataModel keys), giving it an id. */
    public synchronized JsonObject addUser(JsonObject user) {
        JsonObject stored = newUser();
        for (Map.Entry<String, JsonElement> field : user.entrySet())
            stored.add(field.getKey(), field.getValue().deepCopy());
        return stored.deepCopy();
    }

    /** The user of the number, or null. */
    public synchronized JsonObject userByMobile(String mobile) {
        JsonObject user = findByMobile(mobile);
        return user == null ? null : user.deepCopy();
    }

    // ---- endpoints

    private Reply sendOtp(Call call) {
        String mobile = call.arg(0);
        if (mobile == null || !mobile.matches("\\+?[1-9][0-9]{7,14}"))
            return Reply.error(400, "Invalid mobile number");
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": " + otp + " is your verification code");
        return Reply.ok().with("message", "Verification code sent to " + mobile);
    }

    private Reply userByMobile(Call call) {
        String mobile = call.arg(0);
        String[] token = call.token();
        if (token == null)
            return Reply.error(401, "Missing auth token");
        if (!token[0].equals(mobile) || !token[1].equals(otps.get(mobile)))
            return Reply.error(500, "Invalid OTP");
        JsonObject user = findByMobile(mobile);
        if (user == null)
            return Reply.error(200, "User not found");
        return Reply.ok().with("data", user);
    }

    private Reply removeUser(Call call) {
        String mobile = call.header("x-clovenet-mobileNumber");
        if (!call.hasTokenFor(mobile))
            return Reply.error(401, "Session expired");
        JsonObject user = users.get(call.header("x-clovenet-id"));
        if (user == null || !mobile.equals(text(user, "mobileNumber")))
            return Reply.error(200, "User not found");
        users.remove(text(user, "id"));
        return Reply.ok().with("message", "User removed");
    }

    private Reply updatePhoneNumber(Call call) {
        JsonObject body = call.json();
        String mobile = text(body, "mobileNumber");
        if (!call.hasTokenFor(mobile) || !otps.get(mobile).equals(text(body, "verificationCode")))
            return Reply.error(401, "Session expired");
        JsonObject user = users.get(text(body, "userId"));
        if (user == null)
            return Reply.error(200, "User not found");
        if (findByMobile(mobile) != null)
            return Reply.error(200, "Mobile number already registered");
        user.addProperty("mobileNumber", mobile);
        touch(user);
        return Reply.ok().with("data", user);
    }

    /** body: {"data": sign-up payload, "image": Base64 JPEG or absent} */
    private Reply signUp(Call call) {
        JsonObject payload = call.json().getAsJsonObject("data");
        String mobile = text(payload, "mobileNumber");
        if (!call.hasTokenFor(mobile) || !otps.get(mobile).equals(text(payload, "verificationCode")))
            return Reply.error(401, "Session expired");
        if (findByMobile(mobile) != null)
            return Reply.error(200, "Mobile number already registered");
        JsonObject user = newUser();
        applyProfile(user, payload, call);
        return Reply.ok().with("userData", user).with("address", "");
    }

    /** users/{id}; body as for signup. Continuing as an existing user ("editProfile" "1") needs the code too. */
    private Reply editProfile(Call call) {
        JsonObject user = users.get(call.arg(0));
        if (user == null)
            return Reply.error(200, "User not found");
        JsonObject payload = call.json().getAsJsonObject("data");
        String mobile = text(user, "mobileNumber");
        if (!call.hasTokenFor(mobile))
            return Reply.error(401, "Session expired");
        if ("1".equals(text(payload, "editProfile")) && !otps.get(mobile).equals(text(payload, "verificationCode")))
            return Reply.error(401, "Session expired");
        payload.remove("mobileNumber");
        applyProfile(user, payload, call);
        touch(user);
        return Reply.ok().with("userData", user).with("address", "");
    }

    private Reply image(Call call) {
        byte[] jpeg = images.get(call.arg(0));
        return jpeg == null ? Reply.error(404, "No such picture") : Reply.bytes(jpeg);
    }

    // ---- state

    private JsonObject newUser() {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(++lastUserId));
        user.addProperty("dateCreated", now());
        user.addProperty("updateCount", "0");
        users.put(text(user, "id"), user);
        return user;
    }

    private JsonObject findByMobile(String mobile) {
        for (JsonObject user : users.values())
            if (mobile != null && mobile.equals(text(user, "mobileNumber")))
                return user;
        return null;
    }

    /** Copies the payload's fields onto the user under the user's keys, and stores the picture. */
    private void applyProfile(JsonObject user, JsonObject payload, Call call) {
        String[][] keys = {{"name", "name"}, {"gender", "gender"}, {"emailId", "emailId"},
                {"birthDate", "birthDate"}, {"mobileNumber", "mobileNumber"},
                {"socialMediaDetails", "socialMediaDetails"}, {"isCloveUser", "isCloveUser"},
                {"userType", "userType"}, {"deviceId", "deviceID"}, {"bluetoothAddress", "bleId"},
                {"cloveDeviceBleId", "cloveDeviceBleId"}, {"fcmRegistrationId", "fcmRegKey"}};
        for (String[] key : keys)
            if (payload.has(key[0]) && !payload.get(key[0]).isJsonNull())
                user.add(key[1], payload.get(key[0]));
        JsonElement image = call.json().get("image");
        if (image != null && !image.isJsonNull()) {
            String name = text(user, "id") + ".jpg";
            images.put(name, Base64.getDecoder().decode(image.getAsString()));
            user.addProperty("profilePictureName", name);
            user.addProperty("dpUrl", baseUrl() + "images/" + name);
        }
    }

    private void touch(JsonObject user) {
        user.addProperty("dateModified", now());
        user.addProperty("updateCount", String.valueOf(user.get("updateCount").getAsInt() + 1));
    }

    private static String text(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = endpoints.get(exchange.getRequestMethod() + " " + call.name);
            if (endpoint == null) {
                reply = Reply.error(404, "No such endpoint");
            } else {
                synchronized (this) {
                    reply = endpoint.handle(call);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A request: the endpoint's name, the path's further parts, headers and body. */
    private final class Call {
        final String name;
        final String[] args;
        final HttpExchange exchange;
        final String body;
        private JsonObject json;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String path = exchange.getRequestURI().getRawPath().substring("/service/".length());
            String[] parts = path.split("/");
            name = parts[0];
            args = new String[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            body = read(exchange.getRequestBody());
        }

        String arg(int index) {
            return index < args.length ? args[index] : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            if (json == null)
                json = new JsonParser().parse(body).getAsJsonObject();
            return json;
        }

        /** The token's number and code, or null without a readable token. */
        String[] token() {
            String token = header("x-clove-auth-token");
            if (token == null)
                return null;
            try {
                String[] parts = new String(Base64.getMimeDecoder().decode(token.trim()), StandardCharsets.UTF_8).split(":", 2);
                return parts.length == 2 ? parts : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Whether the token is the number's with the last code sent to it. */
        boolean hasTokenFor(String mobile) {
            String[] token = token();
            return token != null && mobile != null && token[0].equals(mobile) && token[1].equals(otps.get(mobile));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An answer: a status code and a JSON object (or picture bytes). */
    private static final class Reply {
        final int code;
        final JsonObject json;
        byte[] body;
        String contentType = "application/json; charset=utf-8";

        private Reply(int code, JsonObject json) {
            this.code = code;
            this.json = json;
            this.body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        static Reply ok() {
            JsonObject json = new JsonObject();
            json.addProperty("status", "OK");
            return new Reply(200, json);
        }

        static Reply error(int code, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("status", "ERROR");
            json.addProperty("message", message);
            return new Reply(code, json);
        }

        static Reply bytes(byte[] jpeg) {
            Reply reply = new Reply(200, new JsonObject());
            reply.body = jpeg;
            reply.contentType = "image/jpeg";
            return reply;
        }

        Reply with(String key, Object value) {
            json.add(key, value instanceof JsonElement ? ((JsonElement) value).deepCopy() : new Gson().toJsonTree(value));
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }
}
