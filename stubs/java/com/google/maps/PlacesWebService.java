package com.google.maps;

import com.calmetra.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Outside-service stand-in: the Places web service's nearby search and text search
 * (maps/api/place/search/json and maps/api/place/textsearch/json), which the location screen
 * asks for nearby places. A small working replacement: an HTTP server on 127.0.0.1 answering from
 * the places held here, in the service's JSON form (results[].name, results[].geometry.location).
 * The app names the service by its https address; start() routes that address to this server for
 * the running JVM (through the stand-ins' one https route, StubServer.routeHttpsHere).
 */
public final class PlacesWebService {

    public static final String HOST = "maps.googleapis.com";

    private static final List<double[]> sCoordinates = new CopyOnWriteArrayList<>();
    private static final List<String> sNames = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;
    private static volatile int sPort;

    private PlacesWebService() {
    }

    /** Adds a place the service knows. */
    public static synchronized void addPlace(String name, double latitude, double longitude) {
        sNames.add(name);
        sCoordinates.add(new double[] {latitude, longitude});
    }

    public static synchronized void clearPlaces() {
        sNames.clear();
        sCoordinates.clear();
    }

    /** Starts the server (once) and routes the service's address to it. Returns its port. */
    public static synchronized int start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/maps/api/place/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery())
                            .getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            sServer.start();
            sPort = sServer.getAddress().getPort();
            // The JVM's https route (one for every stand-in) reads the port from here, so the
            // newest server answers even when the route was set up in another class loader.
            System.setProperty(StubServer.ROUTE_PROPERTY_PREFIX + HOST, String.valueOf(sPort));
            StubServer.routeHttpsHere();
        }
        return sPort;
    }

    /** The JSON answer to one request. */
    static String answer(String path, String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        double[] center = null;
        if (query.containsKey("location")) {
            String[] latLng = query.get("location").split(",");
            center = new double[] {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
        }
        double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius")) : 50000;
        String text = path.endsWith("/textsearch/json") ? query.get("query") : null;

        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < sNames.size(); i++) {
            boolean near = center == null || distance(center, sCoordinates.get(i)) <= radius;
            boolean named = text == null || sNames.get(i).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
            if (near && named) {
                found.add(i);
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (int n = 0; n < found.size(); n++) {
            int i = found.get(n);
            json.append(n > 0 ? "," : "").append("{\"name\":\"").append(sNames.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\",\"geometry\":{\"location\":{\"lat\":").append(sCoordinates.get(i)[0])
                .append(",\"lng\":").append(sCoordinates.get(i)[1]).append("}}}");
        }
        return json.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
    }

    /** Great-circle distance in metres. */
    public static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
