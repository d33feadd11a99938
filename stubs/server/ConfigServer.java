package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stand-in for the app's config server (the real one is not to be had): serves one folder on
 * 127.0.0.1. GET lastVersion.json lists the folder's config files (its *.json files) by name and
 * md5, with their url relative to the server; any other path is the file at that path under the
 * folder: the config files, and the music/, sound/ and sticker/ files the app downloads.
 * Start by hand with: java -cp target/classes server.ConfigServer FOLDER PORT
 */
public class ConfigServer {

    private final HttpServer server;
    private final File folder;

    private ConfigServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Serves the folder at the port; port 0 takes a free one (see getPort). */
    public static ConfigServer start(File folder, int port) throws IOException {
        ConfigServer configServer = new ConfigServer(folder, port);
        configServer.server.start();
        return configServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/lastVersion.json")) {
            body = fileList().getBytes("UTF-8");
        } else if (new File(folder, path).isFile()) {
            body = Files.readAllBytes(new File(folder, path).toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** {"files":[{"fileName":"sticker_dat","fileUrl":"sticker_dat.json","md5":"..."},...]} */
    private String fileList() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json") && !name.equals("lastVersion.json"));
        Arrays.sort(files);
        StringBuilder list = new StringBuilder("{\"files\":[");
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            list.append(i > 0 ? "," : "")
                    .append("{\"fileName\":\"").append(name, 0, name.length() - 5)
                    .append("\",\"fileUrl\":\"").append(name)
                    .append("\",\"md5\":\"").append(md5(Files.readAllBytes(files[i].toPath()))).append("\"}");
        }
        return list.append("]}").toString();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ConfigServer configServer = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("config server: http://127.0.0.1:" + configServer.getPort() + "/ serves " + args[0]);
    }
}
