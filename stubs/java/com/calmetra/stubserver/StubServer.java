// Stand-in for the outside servers the media part talks to: the sticker store's server (catalogue,
// package descriptors, images), Google image search and YouTube search. None of them is reachable
// here, so this small file-serving HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver)
// answers from the few items it holds under stubs/server/. In text files, @BASE@ stands for the
// server's own address. A search (a request with a q parameter) answers the held items whose
// title and description hold every word of q.
package com.calmetra.stubserver;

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
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    /** Where the served files are: this system property, else stubs/server from the working directory up. */
    public static final String ROOT_PROPERTY = "stubserver.root";
    private static final String PORT_PROPERTY = "stubserver.port";
    private static final String ROUTED_PROPERTY = "stubserver.https.routed";

    /** The setting the store reads its catalogue address from. */
    public static final String STORE_CATALOGUE_URL_KEY = "/application/serviceproviderext/storecatalogueurl";

    private static HttpServer sServer;
    private static File sRoot;
    private static final Map<String, byte[]> sOverrides = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /** Starts the server (once) and returns its address, http://127.0.0.1:PORT. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sRoot = findRoot();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            sServer = server;
            System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        }
        return base();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        sOverrides.clear();
    }

    /** The server's address, http://127.0.0.1:PORT. */
    public static String base() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /** The address of the store's catalogue. */
    public static String storeCatalogueUrl() {
        return base() + "/store/catalogue.xml";
    }

    /** Serves text (with @BASE@ replaced) at path instead of the held file, e.g. a newer package version. */
    public static void put(String path, String text) {
        sOverrides.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Goes back to the held files. */
    public static void clearOverrides() {
        sOverrides.clear();
    }

    /**
     * The Google and YouTube searches use fixed https addresses (www.googleapis.com, i.ytimg.com).
     * With no outside network here, this makes the JVM send every https request to this server
     * instead, as http://127.0.0.1:PORT/HOST/PATH?QUERY (set once per JVM).
     */
    public static synchronized void routeHttpsHere() {
        if (System.getProperty(ROUTED_PROPERTY) != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
                        String file = u.getFile().isEmpty() ? "/" : u.getFile();
                        return new URL("http", "127.0.0.1", port, "/" + u.getHost() + file).openConnection();
                    }
                };
            }
        });
        System.setProperty(ROUTED_PROPERTY, "true");
    }

    private static File findRoot() {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root != null) {
            return new File(root);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/server");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File("stubs/server");
    }

    /** The text served at path (as a client receives it), or null when the server is not started or holds nothing there. */
    public static synchronized String read(String path) throws IOException {
        byte[] body = sServer == null ? null : held(path);
        return body == null ? null : new String(body, StandardCharsets.UTF_8).replace("@BASE@", base());
    }

    private static byte[] held(String path) throws IOException {
        byte[] body = sOverrides.get(path);
        if (body == null) {
            File file = new File(sRoot, path);
            if (!path.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        return body;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = held(path);
        int code = 200;
        String type = contentType(path);
        if (body == null) {
            code = 404;
            body = new byte[0];
        } else if (type.endsWith("utf-8")) {
            String text = new String(body, StandardCharsets.UTF_8).replace("@BASE@", base());
            String q = query(exchange.getRequestURI().getRawQuery(), "q");
            body = (q == null ? text : found(text, q)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The decoded value of parameter name in a raw query, or null. */
    private static String query(String rawQuery, String name) throws IOException {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * The held search answer with only the items whose title and description (the item's own or
     * its snippet's) hold every word of q, case aside; an empty q finds nothing. The total count
     * follows.
     */
    private static String found(String held, String q) {
        try {
            JSONObject answer = new JSONObject(held);
            JSONArray items = answer.getJSONArray("items");
            JSONArray found = new JSONArray();
            String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
            for (int i = 0; i < items.length() && !q.trim().isEmpty(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject said = item.has("snippet") ? item.getJSONObject("snippet") : item;
                String text = (said.optString("title") + " " + said.optString("description")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.put(item);
                }
            }
            answer.put("items", found);
            if (answer.has("searchInformation")) {
                answer.getJSONObject("searchInformation").put("totalResults", String.valueOf(found.length()));
            }
            return answer.toString();
        } catch (JSONException e) {
            return held;
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/json; charset=utf-8";
    }
}
