// Stand-in for the desktop studio, a program that can't be had here: a small HTTP server on a
// loopback port that serves a folder in which each subfolder is a project.
//   GET /_server/api/list     {"result":[{"url","name","saved","path","handle"}, ...]}, one entry
//                             per project; a project holding a file ".unsaved" is listed unsaved
//   GET /<project>/<path>     the project's files (index.html for the folder); framer/manifest.txt
//                             lists the project's files, one a line, where the folder has none
// Start it beside the app: java stubs/studio/StudioServer.java <port> <folder>
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StudioServer {
    static final String MANIFEST = "framer/manifest.txt";

    private final File folder;
    private final HttpServer server;

    public StudioServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StudioServer studio = new StudioServer(Integer.parseInt(args[0]), new File(args[1]));
        studio.start();
        System.out.println("studio serving " + studio.folder + " on port " + studio.getPort());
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

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            if (path.equals("/_server/api/list")) {
                send(exchange, 200, "application/json", list().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath())) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (file.isFile()) {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                return;
            }
            File project = projectOf(file);
            if (project != null && file.equals(new File(project, MANIFEST).getCanonicalFile())) {
                send(exchange, 200, "text/plain", manifest(project).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String list() {
        File[] projects = folder.listFiles(File::isDirectory);
        if (projects == null) {
            projects = new File[0];
        }
        Arrays.sort(projects);
        return Arrays.stream(projects).map(project -> {
            String name = project.getName().endsWith(".framer") ? project.getName() : project.getName() + ".framer";
            String url = "/" + URLEncoder.encode(project.getName(), StandardCharsets.UTF_8).replace("+", "%20") + "/";
            boolean saved = !new File(project, ".unsaved").exists();
            return "{\"url\":" + quote(url) + ",\"name\":" + quote(name) + ",\"saved\":" + saved
                    + ",\"path\":" + quote(project.getPath()) + ",\"handle\":" + quote(project.getName()) + "}";
        }).collect(Collectors.joining(",", "{\"result\":[", "]}"));
    }

    private File projectOf(File file) {
        for (File parent = file; parent != null; parent = parent.getParentFile()) {
            if (folder.equals(parent.getParentFile())) {
                return parent;
            }
        }
        return null;
    }

    private static String manifest(File project) throws IOException {
        Path root = project.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
                    .filter(file -> !file.equals(".unsaved"))
                    .sorted()
                    .collect(Collectors.joining("\n", "", "\n"));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
