/*
 * Stand-in for the Sina and Tencent Weibo sign-in and posting services (OAuth1), served on the
 * port-80 server: api.t.sina.com.cn and open.t.qq.com are listed in stubs/hosts; Tencent's https
 * sign-in URLs reach it through the system property weibo.tencent.ssl (set in surefire's argLine).
 * Request tokens, verifiers and access tokens are issued on request; no consumer key or signature
 * is checked (the app's keys are placeholders). The authorize page grants at once: it redirects to
 * the callback with the token and a verifier. Posts made with an issued access token are recorded
 * (text, image); a refusal is a reply whose "error" is "code:message": 40072 for a token not
 * issued here, 40012 for an empty text, 40025 for a text the same account posted before.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WeiboServices {
    /** A recorded post: "sina" or "tencent", the access token it was made with, its text and image (or null). */
    public record Post(String provider, String token, String text, byte[] image) {
    }

    private static volatile List<Post> posts = new CopyOnWriteArrayList<>();
    /** request token -> {secret, callback, verifier}; access token -> secret */
    private static final Map<String, String[]> requestTokens = new HashMap<>();
    private static final Map<String, String> accessTokens = new HashMap<>();

    private WeiboServices() {
    }

    /** The posts recorded since the last Stubs.start(), oldest first. */
    public static List<Post> posts() {
        return posts;
    }

    public static void mount(HttpServer backend, HttpServer web) {
        posts = new CopyOnWriteArrayList<>();
        requestTokens.clear();
        accessTokens.clear();
        for (String base : new String[]{"/oauth/", "/cgi-bin/"}) {
            web.createContext(base + "request_token", ex -> oauth(ex, "request_token"));
            web.createContext(base + "authorize", ex -> oauth(ex, "authorize"));
            web.createContext(base + "access_token", ex -> oauth(ex, "access_token"));
        }
        web.createContext("/statuses/", ex -> post(ex, "sina", "status"));
        web.createContext("/api/t/", ex -> post(ex, "tencent", "content"));
    }

    private static synchronized void oauth(HttpExchange ex, String step) throws IOException {
        BackendServer.Call c = read(ex);
        String token = c.p("oauth_token", "");
        String[] pending = requestTokens.get(token);
        if (step.equals("request_token")) {
            String issued = newToken();
            requestTokens.put(issued, new String[]{newToken(), c.p("oauth_callback", ""), null});
            send(ex, 200, "oauth_token=" + issued + "&oauth_token_secret=" + requestTokens.get(issued)[0] + "&oauth_callback_confirmed=true");
        } else if (pending == null) {
            send(ex, 401, "unknown request token");
        } else if (step.equals("authorize")) {
            pending[2] = newToken();
            String callback = c.p("oauth_callback", pending[1]);
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + pending[2]);
            send(ex, 302, "");
        } else if (!c.p("oauth_verifier", "").equals(pending[2])) {
            send(ex, 401, "wrong verifier");
        } else {
            requestTokens.remove(token);
            String access = newToken();
            accessTokens.put(access, newToken());
            send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + accessTokens.get(access) + "&user_id=" + accessTokens.size());
        }
    }

    private static synchronized void post(HttpExchange ex, String provider, String textField) throws IOException {
        BackendServer.Call c = read(ex);
        String token = c.p("oauth_token", "");
        String text = c.p(textField, "");
        String error = null;
        if (!accessTokens.containsKey(token)) {
            error = "40072:access token not issued here";
        } else if (text.isEmpty()) {
            error = "40012:empty text";
        } else if (posts.stream().anyMatch(p -> p.token().equals(token) && p.text().equals(text))) {
            error = "40025:repeated text";
        }
        if (error == null) {
            posts.add(new Post(provider, token, text, c.upload));
        }
        Object reply = error == null ? Map.of("id", posts.size(), "text", text) : Map.of("error", error);
        send(ex, 200, new ObjectMapper().writeValueAsString(reply));
    }

    /** The query and the form or multipart body (its "pic" file as the upload). */
    private static BackendServer.Call read(HttpExchange ex) throws IOException {
        BackendServer.Call c = new BackendServer.Call();
        c.fileField = "pic";
        c.read(ex);
        return c;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
