// Stand-in for the messaging server behind https://api.messaging.example and
// https://api.service.example: a small HTTP server on loopback whose state (the account's numbers
// and credits, spare numbers, messages, referrals) is read from a data file, kept in memory and
// changed by the requests. ApiRequest reaches it through the api.host system property.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * Each request runs under one lock against the shared state object: the route is the method plus
 * the first path segment, parameters merge query and form body, and an ok status answers 200, any
 * other 400, a thrown exception 404. A maintenance entry fails every request but media files. A
 * purchase adds the sku's leading count (5_credits_1 gives 5), accepting each token once per
 * server instance. A sent message to 7 to 15 digits costs one credit, otherwise it is stored as
 * failed at no cost; new ids continue above the highest loaded one.
 */
public class MessagingServer implements HttpHandler {
    private static final int REFERRAL_CREDITS = 3;

    /** The whole state; a test may change it between requests. */
    public final JSONObject state;
    private final File mediaDir;
    private final HttpServer http;
    private final List<String> usedTokens = new ArrayList<>();
    private int nextId = 1;

    public MessagingServer(File dataFile, int port) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mediaDir = new File(dataFile.getParentFile(), "media");
        for (JSONObject message : messages()) {
            nextId = Math.max(nextId, message.getInt("id") + 1);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (path[0].equals("media")) {
                send(exchange, 200, Files.readAllBytes(new File(mediaDir, new File(path[1]).getName()).toPath()));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = answer(exchange.getRequestMethod() + " " + path[0], path,
                    params((query == null ? "" : query) + "&" + body));
            send(exchange, answer.getString("status").equals("ok") ? 200 : 400,
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 404, error("error", "Not found: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String route, String[] path, Map<String, String> params) throws JSONException {
        if (state.has("maintenance")) {
            return error("error", state.getString("maintenance"));
        }
        JSONObject account = state.getJSONObject("account");
        switch (route) {
            case "GET dashboard":
                return ok().put("credits", account.getInt("credits"))
                        .put("numbers", account.getJSONArray("numbers"))
                        .put("expired", account.getJSONArray("expired"))
                        .put("has_claimed", account.getBoolean("has_claimed"))
                        .put("last_number", account.optString("last_number"))
                        .put("convos", convos(account.optString("last_number")));
            case "GET convos":
                if (!contains(account.getJSONArray("numbers"), path[1])) {
                    return error("error", "This number is not yours.");
                }
                if (path.length == 2) {
                    return ok().put("convos", convos(path[1]));
                }
                JSONArray thread = new JSONArray();
                for (JSONObject message : messages()) {
                    if (inConvo(message, path[1], path[2])) thread.put(message);
                }
                return ok().put("messages", thread);
            case "POST convos":
                return path[3].equals("delete") ? deleteConvo(path[1], path[2]) : sendMessage(account, path[1], path[2], params);
            case "POST messages":
                JSONArray all = state.getJSONArray("messages");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("id").equals(path[1])) {
                        all.remove(i);
                        return ok();
                    }
                }
                return error("error", "No such message.");
            case "POST numbers":
                JSONArray spare = state.getJSONArray("spare_numbers");
                if (spare.length() == 0) {
                    return error("error", "No number is free right now.");
                }
                String number = (String) spare.remove(0);
                account.getJSONArray("numbers").put(number);
                account.put("has_claimed", true).put("last_number", number);
                return ok().put("number", number);
            case "POST purchase":
                String sku = params.getOrDefault("sku", "");
                String token = params.getOrDefault("token", "");
                if (!sku.matches("\\d+_credits_\\d+") || token.isEmpty() || usedTokens.contains(token)) {
                    return error("error", "The purchase could not be verified.");
                }
                usedTokens.add(token);
                account.put("credits", account.getInt("credits") + Integer.parseInt(sku.split("_")[0]));
                return ok().put("credits", account.getInt("credits"));
            case "POST referral":
                JSONObject referrals = state.getJSONObject("referrals");
                String referrer = (String) referrals.remove(params.getOrDefault("referral_id", ""));
                if (referrer == null) {
                    return error("error", "Unknown or used referral.");
                }
                JSONObject credits = state.getJSONObject("user_credits");
                credits.put(referrer, credits.optInt(referrer) + REFERRAL_CREDITS);
                return ok();
            default:
                return error("error", "Unknown request: " + route);
        }
    }

    private JSONObject sendMessage(JSONObject account, String p, String o, Map<String, String> params) throws JSONException {
        if (account.getInt("credits") < 1) {
            return error("no_credits", "You have no credits left.");
        }
        JSONObject message = null;
        for (JSONObject m : messages()) {
            if (m.getString("id").equals(params.get("id"))) message = m;
        }
        if (message == null) {
            message = new JSONObject().put("id", String.valueOf(nextId++)).put("p", p).put("other", o)
                    .put("is_recv", false).put("media", new JSONArray());
            state.getJSONArray("messages").put(message);
        }
        boolean valid = o.matches("\\+?\\d{7,15}");
        if (valid) {
            account.put("credits", account.getInt("credits") - 1);
        }
        message.put("text", params.getOrDefault("text", "")).put("created_at", now())
                .put("state", valid ? "sent" : "failed");
        account.put("last_number", p);
        return ok().put("message", message).put("credits", account.getInt("credits"));
    }

    private JSONObject deleteConvo(String p, String o) throws JSONException {
        JSONArray all = state.getJSONArray("messages");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (inConvo(all.getJSONObject(i), p, o)) all.remove(i);
        }
        return ok();
    }

    /** The newest message with each other party of the number, newest first. */
    private JSONArray convos(String p) throws JSONException {
        Map<String, JSONObject> newest = new LinkedHashMap<>();
        for (JSONObject message : messages()) {
            JSONObject seen = newest.get(message.getString("other"));
            if (message.getString("p").equals(p)
                    && (seen == null || seen.getString("created_at").compareTo(message.getString("created_at")) <= 0)) {
                newest.put(message.getString("other"), message);
            }
        }
        List<JSONObject> list = new ArrayList<>(newest.values());
        list.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return new JSONArray(list);
    }

    private List<JSONObject> messages() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = state.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private static boolean inConvo(JSONObject message, String p, String o) throws JSONException {
        return message.getString("p").equals(p) && message.getString("other").equals(o);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String status, String message) {
        try {
            return new JSONObject().put("status", status).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
