// Stand-in for the Droplet wallpaper server, which can't be had here. It serves over HTTPS on
// 127.0.0.1:443 what the app asks of https://wallpapers.example/apps/droplet/: the wallpaper list
// from the data file given, a JPEG of each wallpaper (a placeholder filled with its colour) as
// thumbnail and full size, and it counts each increase-saved request into the list it serves next.
// Run: java stubs/server/WallpaperServer.java <wallpapers.tsv> <keystore.p12 (password droplet)>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WallpaperServer {
    private static final String BASE = "/apps/droplet/";
    private static final char[] PASSWORD = "droplet".toCharArray();

    /** The wallpapers by img_link, each a map of its JSON fields, in the data file's order. */
    private static final Map<String, Map<String, String>> WALLPAPERS = new LinkedHashMap<>();
    private static final List<String> NUMBERS = List.of("img_downloads", "img_saved", "img_released");

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        String[] keys = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] values = line.split("\t");
            Map<String, String> wallpaper = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) wallpaper.put(keys[i], values[i]);
            WALLPAPERS.put(wallpaper.get("img_link"), wallpaper);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(BASE + "api/wallpapers.php", exchange -> send(exchange, 200, "application/json", wallpapersJson()));
        server.createContext(BASE + "api/increase_saved.php", WallpaperServer::increaseSaved);
        server.createContext(BASE + "images/thumbnail/", exchange -> image(exchange, "thumbnail/", 180, 320));
        server.createContext(BASE + "images/fullsize/", exchange -> image(exchange, "fullsize/", 720, 1280));
        server.start();
        System.out.println("Wallpaper server: " + WALLPAPERS.size() + " wallpapers on https://127.0.0.1:443" + BASE);
    }

    private static synchronized byte[] wallpapersJson() {
        List<String> objects = new ArrayList<>();
        for (Map<String, String> wallpaper : WALLPAPERS.values()) {
            List<String> fields = new ArrayList<>();
            wallpaper.forEach((key, value) -> fields.add(quote(key) + ":" + (NUMBERS.contains(key) ? value : quote(value))));
            objects.add("{" + String.join(",", fields) + "}");
        }
        return ("[" + String.join(",", objects) + "]").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** POST id=<img_link>: one more save for that wallpaper. */
    private static void increaseSaved(HttpExchange exchange) throws IOException {
        String id = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("id")) id = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
        }
        synchronized (WallpaperServer.class) {
            Map<String, String> wallpaper = id == null ? null : WALLPAPERS.get(id);
            if (wallpaper == null) {
                send(exchange, 404, "text/plain", "unknown id".getBytes(StandardCharsets.UTF_8));
                return;
            }
            wallpaper.put("img_saved", String.valueOf(Integer.parseInt(wallpaper.get("img_saved")) + 1));
        }
        send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** GET <kind>/<img_link>.jpg: a JPEG of that wallpaper's colour. */
    private static void image(HttpExchange exchange, String kind, int width, int height) throws IOException {
        String name = exchange.getRequestURI().getPath().substring((BASE + "images/" + kind).length());
        Map<String, String> wallpaper = name.endsWith(".jpg") ? WALLPAPERS.get(name.substring(0, name.length() - 4)) : null;
        if (wallpaper == null) {
            send(exchange, 404, "text/plain", "unknown image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(wallpaper.get("img_color")));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
