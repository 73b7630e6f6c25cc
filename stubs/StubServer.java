// Stand-in for the model endpoint and the sticker host: a small local HTTPS server whose
// /chat/completions answers in the chat-completions shape with a reply computed from the request
// (the character's name, the last user message, the images it carried and, when the system
// message lists stickers, the first of them); started with a key, it answers 401 to a request
// without "Authorization: Bearer <key>". Other paths serve files from a folder. Its key is the
// PKCS12 store that the build makes (target/stub.p12), which the test JVM also trusts.
// Run alone: StubServer PORT KEY FOLDER (KEY "-" for none).
package cn.soldavan.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the key from the javax.net.ssl.trustStore store and its password property, binds to
 * loopback only and handles every path on a cached thread pool. Each chat POST body is recorded in
 * requests, even one later rejected with 401. reply looks back from the last message to index 1
 * for the latest user message, joins its text parts, counts its image parts and quotes only its
 * first line. File paths are made canonical and must stay under folder, or they get 404. Any
 * exception becomes a 500 carrying its text, and an empty body is sent with length -1.
 */
public final class StubServer {
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final String key;
    private final File folder;

    StubServer(int port, String key, File folder) throws Exception {
        this.key = key;
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // The default provider: Conscrypt under Robolectric, where the JDK's own server side fails.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/chat/completions".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(body);
                if (key != null && !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\":{\"message\":\"invalid api key\"}}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("message", new JSONObject().put("role", "assistant")
                                .put("content", reply(new JSONObject(body).getJSONArray("messages"))))));
                send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (folder == null || !file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } catch (Exception failure) {
            try {
                send(exchange, 500, String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
    }

    static String reply(JSONArray messages) throws Exception {
        String system = messages.getJSONObject(0).optString("content");
        Matcher name = Pattern.compile("你是([^。，]+)").matcher(system);
        String said = "";
        int images = 0;
        for (int i = messages.length() - 1; i > 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (!"user".equals(message.optString("role"))) continue;
            JSONArray parts = message.optJSONArray("content");
            if (parts == null) said = message.optString("content");
            else for (int p = 0; p < parts.length(); p++) {
                if ("image_url".equals(parts.getJSONObject(p).optString("type"))) images++;
                else said += parts.getJSONObject(p).optString("text");
            }
            break;
        }
        Matcher sticker = Pattern.compile("可用表情：([^、。]+)").matcher(system);
        return (name.find() ? name.group(1) : "角色") + "：收到你说的「" + said.split("\n")[0] + "」"
                + (images > 0 ? "，还看到了 " + images + " 张图" : "")
                + (sticker.find() ? " [表情：" + sticker.group(1) + "]" : "");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.parseInt(args[0]), "-".equals(args[1]) ? null : args[1],
                new File(args.length > 2 ? args[2] : ".").getCanonicalFile());
        System.out.println("stub server at " + server.url());
    }
}
