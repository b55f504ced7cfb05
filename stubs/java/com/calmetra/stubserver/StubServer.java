// Stand-in for the outside servers the app talks to: the sticker store's server (catalogue,
// package descriptors, images), Google image search and YouTube search, and the operator's survey
// and feedback servers. None of them is reachable here, so this small HTTP server on 127.0.0.1 (the
// JDK's com.sun.net.httpserver) answers from the few items it holds under stubs/server/ (in text
// files, @BASE@ stands for the server's own address), and keeps the survey reports and feedback
// posted to it. It also draws the static maps of location balloons (maps.googleapis.com over plain
// http, which the proxy setting sends here).
// A search (a request with a q parameter) answers the held items whose title and description
// hold every word of q.
package com.calmetra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer {

    /** Where the served files are: this system property, else stubs/server from the working directory up. */
    public static final String ROOT_PROPERTY = "stubserver.root";
    private static final String PORT_PROPERTY = "stubserver.port";
    private static final String ROUTED_PROPERTY = "stubserver.https.routed";
    private static final String LOCAL_ROUTED_PROPERTY = "stubserver.port80.routed";
    /** Names the port that serves one https host at its root (e.g. stubserver.route.maps.googleapis.com). */
    public static final String ROUTE_PROPERTY_PREFIX = "stubserver.route.";
    /** The static maps' host, whose plain http requests the proxy setting sends here too. */
    private static final String STATIC_MAPS_HOST = "maps.googleapis.com";

    /** The setting the store reads its catalogue address from. */
    public static final String STORE_CATALOGUE_URL_KEY = "/application/serviceproviderext/storecatalogueurl";

    private static HttpServer sServer;
    private static File sRoot;
    private static final Map<String, byte[]> sOverrides = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> sSurveyAnswers = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> sFeedback = new CopyOnWriteArrayList<>();

    private StubServer() {
    }

    /**
     * Starts the server (once) and returns its address, http://127.0.0.1:PORT. The survey answers
     * and feedback it received before are forgotten.
     */
    public static synchronized String start() throws IOException {
        sSurveyAnswers.clear();
        sFeedback.clear();
        if (sServer == null) {
            sRoot = findRoot();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.createContext("/survey", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, keepSurvey(readAll(exchange.getRequestBody())));
                }
            });
            server.createContext("/feedback", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, keepFeedback(exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody())));
                }
            });
            server.createContext("/maps/api/staticmap", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    staticMap(exchange);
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

    /** Serves requests under path with handler (e.g. another stand-in's), on this server's address. */
    public static synchronized void handle(String path, HttpHandler handler) {
        try {
            sServer.removeContext(path);
        } catch (IllegalArgumentException none) {
            // nothing served there yet
        }
        sServer.createContext(path, handler);
    }

    /**
     * The answers of the survey reports posted to /survey, oldest first: one per answer (each
     * Argument of each Question), with the question's attributes (title, type) and the answer's
     * (answer, and feedback when given), as parsed from the report's XML.
     */
    public static List<Map<String, String>> surveyAnswers() {
        return Collections.unmodifiableList(sSurveyAnswers);
    }

    /**
     * The feedback posted to /feedback and below (e.g. /feedback/issue), oldest first: for each post
     * its path (key "path") and the text of each form field by the field's name.
     */
    public static List<Map<String, String>> feedback() {
        return Collections.unmodifiableList(sFeedback);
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
     * instead, as http://127.0.0.1:PORT/HOST/PATH?QUERY, or to the port another stand-in serving
     * that host names in stubserver.route.HOST (set once per JVM).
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
                        String file = u.getFile().isEmpty() ? "/" : u.getFile();
                        String route = System.getProperty(ROUTE_PROPERTY_PREFIX + u.getHost());
                        if (route != null) {
                            return new URL("http", "127.0.0.1", Integer.parseInt(route), file).openConnection();
                        }
                        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
                        return new URL("http", "127.0.0.1", port, "/" + u.getHost() + file).openConnection();
                    }
                };
            }
        });
        System.setProperty(ROUTED_PROPERTY, "true");
    }

    /**
     * The app's modules name this machine's port 80 (http://127.0.0.1/...), where nothing listens
     * here. This points the JVM's proxy setting at this server for that port: a connection to
     * 127.0.0.1:80 (a socket's, or an http URL's) goes through a small SOCKS relay on 127.0.0.1
     * that joins it to this server (set once per JVM; the relay reads this server's port at each
     * connection). So does a plain http request for the static maps' host.
     */
    public static synchronized void routeLocalHttpHere() throws IOException {
        if (System.getProperty(LOCAL_ROUTED_PROPERTY) != null) {
            return;
        }
        final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = relay.accept();
                        fork(new Runnable() {
                            @Override
                            public void run() {
                                relay(client);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "port 80 relay");
        accept.setDaemon(true);
        accept.start();
        final ProxySelector system = ProxySelector.getDefault();
        final List<Proxy> socks = Collections.singletonList(new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), relay.getLocalPort())));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean port80 = uri.getPort() == 80 || (uri.getPort() == -1 && "http".equals(uri.getScheme()));
                if (port80 && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())
                        || STATIC_MAPS_HOST.equals(uri.getHost()))) {
                    return socks;
                }
                return system != null ? system.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (system != null) {
                    system.connectFailed(uri, address, e);
                }
            }
        });
        System.setProperty(LOCAL_ROUTED_PROPERTY, String.valueOf(relay.getLocalPort()));
    }

    /** One relayed connection: the SOCKS 5 greeting and CONNECT (no authentication), then both ways to this server. */
    private static void relay(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            final OutputStream out = client.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readFully(new byte[3]);
            int type = in.readUnsignedByte();
            in.readFully(new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()]);
            in.readUnsignedShort();
            final Socket server = new Socket(Proxy.NO_PROXY);
            server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"))));
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 80});
            out.flush();
            fork(new Runnable() {
                @Override
                public void run() {
                    copy(server, client);
                }
            });
            copy(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void fork(Runnable work) {
        Thread thread = new Thread(work, "port 80 relay");
        thread.setDaemon(true);
        thread.start();
    }

    /** A survey report (SurveyReport XML): each answer is kept. */
    private static int keepSurvey(byte[] body) {
        try {
            Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            if (!"SurveyReport".equals(report.getTagName())) {
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
            NodeList questions = report.getElementsByTagName("Question");
            for (int q = 0; q < questions.getLength(); q++) {
                Element question = (Element) questions.item(q);
                NodeList arguments = question.getElementsByTagName("Argument");
                for (int a = 0; a < arguments.getLength(); a++) {
                    Map<String, String> answer = new LinkedHashMap<>();
                    putAttributes(answer, question);
                    putAttributes(answer, (Element) arguments.item(a));
                    sSurveyAnswers.add(answer);
                }
            }
            return HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
    }

    private static void putAttributes(Map<String, String> into, Element element) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            into.put(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
        }
    }

    /** A multipart/form-data post: each field's text by its name is kept. */
    private static int keepFeedback(String path, String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("path", path);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd) {
                continue;
            }
            String text = part.substring(headersEnd + 4);
            text = text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text;
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        sFeedback.add(fields);
        return HttpURLConnection.HTTP_OK;
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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
        int code = HttpURLConnection.HTTP_OK;
        String type = contentType(path);
        if (body == null) {
            code = HttpURLConnection.HTTP_NOT_FOUND;
            body = new byte[0];
        } else if (type.endsWith("utf-8")) {
            String text = new String(body, StandardCharsets.UTF_8).replace("@BASE@", base());
            String q = query(exchange.getRequestURI().getRawQuery(), "q");
            body = (q == null ? text : found(text, q)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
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
     * its snippet's) hold every word of q (words: letters and digits; a '+' or a space parts
     * them), case aside; an empty q finds nothing. The total count follows.
     */
    private static String found(String held, String q) {
        try {
            JSONObject answer = new JSONObject(held);
            JSONArray items = answer.getJSONArray("items");
            JSONArray found = new JSONArray();
            String[] words = q.trim().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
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

    /**
     * The static map image (maps/api/staticmap, which the chat's location balloon shows): a plain
     * picture of the size asked (size=WxH times scale), land colour with the marker's dot in the
     * middle, where the map centres it.
     */
    private static void staticMap(HttpExchange exchange) throws IOException {
        String[] size = String.valueOf(query(exchange.getRequestURI().getRawQuery(), "size")).split("x");
        String scale = query(exchange.getRequestURI().getRawQuery(), "scale");
        int times = scale == null ? 1 : Integer.parseInt(scale);
        BufferedImage map = new BufferedImage(Integer.parseInt(size[0]) * times, Integer.parseInt(size[1]) * times,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = map.createGraphics();
        canvas.setColor(new Color(0xE8E4D8));
        canvas.fillRect(0, 0, map.getWidth(), map.getHeight());
        canvas.setColor(new Color(0xD93025));
        canvas.fillOval(map.getWidth() / 2 - 6 * times, map.getHeight() / 2 - 6 * times, 12 * times, 12 * times);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(map, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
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
