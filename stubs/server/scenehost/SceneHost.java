/*
 * Stand-in for the game's server (www.scene-host.example), which can't be had here. The app
 * reaches it as its HTTP proxy (-Dhttp.proxyHost / -Dhttp.proxyPort), so the URLs in the code keep
 * their host; it routes by path:
 *   /ranking/set   stores name and score under the phone id
 *   /ranking/get   one page of the players by score, as the XML that RssKeywordParser reads
 *   /update.xml    the update feed, with the version given at start
 *   /downThems/S.zip  the folder <scenes>/S zipped, each file an entry under S/
 * Run: java stubs/server/scenehost/SceneHost.java PORT [VERSION] [SCENES_DIR]
 */
package scenehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SceneHost {
    private final HttpServer server;
    private final String version;
    private final File scenes;
    /** phone id to {name, score}, in the order the players first appeared. */
    private final Map<String, String[]> players = new LinkedHashMap<>();

    public SceneHost(int port, String version, File scenes) throws IOException {
        this.version = version;
        this.scenes = scenes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SceneHost host = new SceneHost(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1",
                new File(args.length > 2 ? args[2] : "stubs/scenes"));
        host.start();
        System.out.println("scene host on port " + host.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/ranking/set")) {
            synchronized (players) {
                players.put(q.get("phoneid"), new String[] {q.get("name"), q.get("score")});
            }
            send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ranking/get")) {
            send(ex, 200, page(q.get("phoneid"), Integer.parseInt(q.get("page")),
                    Integer.parseInt(q.get("size"))).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/update.xml")) {
            send(ex, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel><item>"
                    + "<nowVersionNumber>" + version + "</nowVersionNumber><status>1</status>"
                    + "<description>Version " + version + " is out with new pictures.</description>"
                    + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/downThems/") && path.endsWith(".zip")) {
            String scene = path.substring("/downThems/".length(), path.length() - 4);
            File dir = new File(scenes, scene);
            if (scene.contains("/") || !dir.isDirectory()) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, zip(dir, scene));
            }
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private String page(String phoneId, int page, int size) {
        List<Map.Entry<String, String[]>> sorted;
        synchronized (players) {
            sorted = new ArrayList<>(players.entrySet());
        }
        sorted.sort((a, b) -> Integer.parseInt(b.getValue()[1]) - Integer.parseInt(a.getValue()[1]));
        // A player the server doesn't know ranks after everyone.
        int rank = sorted.size() + 1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getKey().equals(phoneId)) {
                rank = i + 1;
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel>");
        sb.append("<totalResults>").append(sorted.size()).append("</totalResults>");
        sb.append("<startIndex>").append(page).append("</startIndex>");
        sb.append("<itemsPerPage>").append(size).append("</itemsPerPage>");
        sb.append("<index>").append(rank).append("</index>");
        for (int i = (page - 1) * size; i < Math.min(page * size, sorted.size()); i++) {
            String[] p = sorted.get(i).getValue();
            sb.append("<item><title>").append(escape(p[0])).append("</title><description>")
                    .append(p[1]).append("</description></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private static byte[] zip(File dir, String scene) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(scene + "/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
