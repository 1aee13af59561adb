/*
 * Stand-in for Google's web services (geocoding, reverse geocoding, directions, static map and
 * street view images), which cannot be reached from here. It listens on 127.0.0.1 and the app
 * reaches it through the preference "key_pref_google_services_url" (AppUtils.getGoogleServicesUrl).
 * Answers are computed from each request: an address maps to a coordinate derived from its text, a
 * coordinate to an address built from it, a route runs in straight lines between its stops with
 * haversine distances and the travel mode's speed, and images are drawn here as PNG.
 * A plain socket server is used because the app sends '|' unencoded in the waypoints parameter,
 * which com.sun.net.httpserver refuses with 400 before any handler runs.
 */
package com.alnomex.evgenie.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs a loopback HTTP server whose accept thread hands each connection to a cached thread pool;
 * serve reads the request line, skips the headers, routes the path through answer and writes one
 * response before closing. Geocoding and directions answers are assembled as JSON strings, while
 * map and street view pictures are filled as RGB arrays that png packs into a single deflated IDAT
 * chunk. mix hashes text and coordinates, so a repeated request gets the same answer. start must
 * run before getBaseUrl or stop, since both read the socket it opens.
 */
public class GoogleServicesStub {
    private static final double EARTH_RADIUS_M = 6371000d;
    /** Metres per second for each directions travel mode. */
    private static final Map<String, Double> SPEEDS = Map.of(
            "driving", 50 / 3.6, "walking", 5 / 3.6, "bicycling", 15 / 3.6, "transit", 30 / 3.6);
    private static final String[] STREETS = {"Main Street", "Oak Avenue", "Station Road", "Mill Lane",
            "Church Street", "Park Road", "River Walk", "Market Square", "Hill Road", "Cedar Street"};
    private static final Map<String, Integer> COLORS = Map.of("black", 0x000000, "brown", 0x8b4513,
            "green", 0x2e9e3e, "purple", 0x8a2be2, "yellow", 0xf2d01a, "blue", 0x2a6de0, "gray", 0x808080,
            "orange", 0xf28c1a, "red", 0xe03a2a, "white", 0xffffff);

    private final int port;
    private ServerSocket socket;
    private ExecutorService workers;

    /** A server on a free port. */
    public GoogleServicesStub() {
        this(0);
    }

    /** A server on the given port, or on a free one when port is 0. */
    public GoogleServicesStub(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newCachedThreadPool();
        final ServerSocket listening = socket;
        final ExecutorService pool = workers;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    pool.execute(() -> serve(client));
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        }, "google-services-stub").start();
    }

    public synchronized void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:41234", to store in the app's preference. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Starts the server on the port given as first argument (default: a free one) and prints its URL. */
    public static void main(String[] args) throws IOException {
        GoogleServicesStub stub = new GoogleServicesStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println("Google services stand-in at " + stub.getBaseUrl());
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            Object[] reply;
            try {
                reply = answer(q < 0 ? target : target.substring(0, q), parseQuery(q < 0 ? "" : target.substring(q + 1)));
            } catch (RuntimeException e) {
                reply = new Object[]{400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)};
            }
            byte[] body = (byte[]) reply[2];
            int code = (Integer) reply[0];
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Bad Request")
                    + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(parts[0])) {
                out.write(body);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String name, String fallback) {
        List<String> values = params.get(name);
        return values == null ? fallback : values.get(0);
    }

    /** {status code, content type, body} for one request. */
    private static Object[] answer(String path, Map<String, List<String>> params) throws IOException {
        // No key parameter is read here or in any service below, so requests without one succeed,
        // whereas Google's services refuse them (REQUEST_DENIED status for the JSON services).
        switch (path) {
            case "/maps/api/geocode/json":
                return json(geocode(params));
            case "/maps/api/directions/json":
                return json(directions(params));
            case "/maps/api/staticmap":
                return new Object[]{200, "image/png", staticMap(params)};
            case "/maps/api/streetview":
                return new Object[]{200, "image/png", streetView(params)};
            default:
                return new Object[]{404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8)};
        }
    }

    private static Object[] json(String body) {
        return new Object[]{200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)};
    }

    // ---- geocoding

    private static String geocode(Map<String, List<String>> params) {
        String address = param(params, "address", null);
        String latlng = param(params, "latlng", null);
        double[] point;
        String formatted;
        if (address != null) {
            formatted = address.trim().replaceAll("\\s+", " ");
            point = point(formatted);
        } else {
            point = latlng == null ? null : coordinates(latlng);
            formatted = point == null ? null : addressAt(point[0], point[1]);
        }
        if (point == null) {
            return "{\"status\":\"" + (address != null ? "ZERO_RESULTS" : "INVALID_REQUEST") + "\",\"results\":[]}";
        }
        // Only formatted_address and geometry.location with location_type are sent; Google's
        // results also carry address_components, place_id, types and a viewport, which this stub
        // never returns.
        return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + quote(formatted)
                + ",\"geometry\":{\"location\":" + location(point) + ",\"location_type\":\"APPROXIMATE\"}}]}";
    }

    /** A "lat,lng" pair as given, else the coordinate derived from the address text; null when blank or out of range. */
    private static double[] point(String text) {
        if (text.isBlank()) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length == 2) {
            try {
                return coordinates(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            } catch (NumberFormatException notCoordinates) {
                // an address
            }
        }
        long h = 0;
        for (char ch : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").toCharArray()) {
            h = mix(h + ch);
        }
        double lat = -60 + ((h >>> 32) / 4294967296d) * 130;
        double lng = -180 + ((h & 0xffffffffL) / 4294967296d) * 360;
        return new double[]{Math.round(lat * 1e7) / 1e7, Math.round(lng * 1e7) / 1e7};
    }

    private static double[] coordinates(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? coordinates(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] coordinates(double lat, double lng) {
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
    }

    /** Street from the 0.01 degree cell, house number from the position inside it, grid square from whole degrees. */
    private static String addressAt(double lat, double lng) {
        long cellLat = (long) Math.floor(lat * 100);
        long cellLng = (long) Math.floor(lng * 100);
        String street = STREETS[(int) Math.floorMod(mix(cellLat * 36001 + cellLng), (long) STREETS.length)];
        long number = Math.floorMod((long) Math.floor(lat * 1e4), 10L) * 10 + Math.floorMod((long) Math.floor(lng * 1e4), 10L) + 1;
        return String.format(Locale.ROOT, "%d %s, Grid %d%s %d%s", number, street,
                (long) Math.abs(Math.floor(lat)), lat < 0 ? "S" : "N", (long) Math.abs(Math.floor(lng)), lng < 0 ? "W" : "E");
    }

    // ---- directions

    private static String directions(Map<String, List<String>> params) {
        String origin = param(params, "origin", null);
        String destination = param(params, "destination", null);
        String mode = param(params, "mode", "driving").toLowerCase(Locale.ROOT);
        Double speed = SPEEDS.get(mode);
        if (origin == null || destination == null || speed == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        List<double[]> stops = new ArrayList<>();
        boolean optimize = false;
        for (String waypoint : param(params, "waypoints", "").split("\\|")) {
            if (waypoint.equals("optimize:true")) {
                optimize = true;
            } else if (!waypoint.isEmpty()) {
                stops.add(point(waypoint));
            }
        }
        double[] from = point(origin);
        double[] to = point(destination);
        if (from == null || to == null || stops.contains(null)) {
            return "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
        }
        int[] order = optimize ? bestOrder(from, stops, to) : identity(stops.size());
        List<double[]> path = new ArrayList<>();
        path.add(from);
        for (int i : order) {
            path.add(stops.get(i));
        }
        path.add(to);

        StringBuilder legs = new StringBuilder();
        for (int i = 0; i + 1 < path.size(); i++) {
            double[] a = path.get(i);
            double[] b = path.get(i + 1);
            long metres = Math.round(haversine(a, b));
            long seconds = Math.round(metres / speed);
            String span = "\"distance\":{\"text\":" + quote(metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000d))
                    + ",\"value\":" + metres + "},\"duration\":{\"text\":" + quote(duration(seconds)) + ",\"value\":" + seconds
                    + "},\"start_location\":" + location(a) + ",\"end_location\":" + location(b);
            legs.append(i > 0 ? "," : "").append('{').append(span).append(",\"steps\":[{").append(span)
                    .append(",\"polyline\":{\"points\":").append(quote(encodePolyline(List.of(a, b))))
                    .append("},\"travel_mode\":\"").append(mode.toUpperCase(Locale.ROOT)).append("\"}]}");
        }
        StringBuilder waypointOrder = new StringBuilder();
        for (int i = 0; i < order.length; i++) {
            waypointOrder.append(i > 0 ? "," : "").append(order[i]);
        }
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[" + legs + "],\"overview_polyline\":{\"points\":"
                + quote(encodePolyline(path)) + "},\"waypoint_order\":[" + waypointOrder + "]}]}";
    }

    private static String duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60d));
        // Google words long durations like "1 hour 5 mins"; this stub gives "1 h 5 min" for 65
        // minutes, and "1 h 0 min" for 60.
        return minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins") : minutes / 60 + " h " + minutes % 60 + " min";
    }

    private static int[] identity(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    /** Shortest visiting order of the stops between from and to: every order up to 8 stops, nearest neighbour beyond. */
    private static int[] bestOrder(double[] from, List<double[]> stops, double[] to) {
        int n = stops.size();
        if (n <= 8) {
            int[] best = identity(n);
            search(from, stops, to, new int[n], new boolean[n], 0, 0, best, new double[]{Double.MAX_VALUE});
            return best;
        }
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        double[] here = from;
        for (int k = 0; k < n; k++) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                if (!used[i] && (next < 0 || haversine(here, stops.get(i)) < haversine(here, stops.get(next)))) {
                    next = i;
                }
            }
            used[next] = true;
            order[k] = next;
            here = stops.get(next);
        }
        return order;
    }

    private static void search(double[] here, List<double[]> stops, double[] to, int[] order, boolean[] used,
                               int depth, double length, int[] best, double[] bestLength) {
        if (length >= bestLength[0]) {
            return;
        }
        if (depth == order.length) {
            if (length + haversine(here, to) < bestLength[0]) {
                bestLength[0] = length + haversine(here, to);
                System.arraycopy(order, 0, best, 0, order.length);
            }
            return;
        }
        for (int i = 0; i < order.length; i++) {
            if (!used[i]) {
                used[i] = true;
                order[depth] = i;
                search(stops.get(i), stops, to, order, used, depth + 1, length + haversine(here, stops.get(i)), best, bestLength);
                used[i] = false;
            }
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline: 1e-5 degree deltas, zigzag signed, in 5-bit groups offset by 63. */
    private static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; v >= 0x20; v >>= 5) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static String location(double[] p) {
        return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // ---- images

    private static int[] size(Map<String, List<String>> params) {
        String[] wh = param(params, "size", "").split("x");
        if (wh.length != 2) {
            throw new IllegalArgumentException("size must be WIDTHxHEIGHT");
        }
        // Google serves at most 640 pixels a side
        return new int[]{Math.max(1, Math.min(640, Integer.parseInt(wh[0].trim()))), Math.max(1, Math.min(640, Integer.parseInt(wh[1].trim())))};
    }

    /** Streets every 64 and avenues every 256 world pixels (Web Mercator), parks and ponds by block, then the markers. */
    private static byte[] staticMap(Map<String, List<String>> params) throws IOException {
        int[] wh = size(params);
        int w = wh[0];
        int h = wh[1];
        // Without a zoom parameter Google picks a zoom that fits all markers; this stub uses 15
        // however far apart they are.
        int zoom = Integer.parseInt(param(params, "zoom", "15"));
        List<Object[]> markers = new ArrayList<>();
        for (String spec : params.getOrDefault("markers", Collections.emptyList())) {
            int color = COLORS.get("red");
            // Only color and bare locations are read; size: and label: modifiers are skipped, so
            // every marker is drawn the same size without a letter, unlike Google. Addresses given
            // as marker locations are placed by the same text hash as geocode.
            for (String part : spec.split("\\|")) {
                if (part.startsWith("color:")) {
                    String name = part.substring(6).toLowerCase(Locale.ROOT);
                    color = name.startsWith("0x") ? Integer.parseInt(name.substring(2, 8), 16) : COLORS.getOrDefault(name, color);
                } else if (!part.contains(":")) {
                    double[] at = point(part);
                    if (at != null) {
                        markers.add(new Object[]{at, color});
                    }
                }
            }
        }
        String centerText = param(params, "center", null);
        // Without center Google frames the map around every marker; here the first marker becomes
        // the centre and others may fall outside the image.
        double[] center = centerText != null ? point(centerText) : markers.isEmpty() ? null : (double[]) markers.get(0)[0];
        if (center == null) {
            throw new IllegalArgumentException("center or markers required");
        }
        double[] c = world(center, zoom);
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long wx = (long) Math.floor(c[0] - w / 2d + x);
                long wy = (long) Math.floor(c[1] - h / 2d + y);
                long block = mix(Math.floorDiv(wx, 64) * 1000003 + Math.floorDiv(wy, 64)) & 15;
                int color = block == 0 ? 0xaad3ee : block < 3 ? 0xc8e6c0 : 0xece8de;
                if (Math.floorMod(wx, 256) < 5 || Math.floorMod(wy, 256) < 5) {
                    color = 0xf8d98a;
                } else if (Math.floorMod(wx, 64) < 3 || Math.floorMod(wy, 64) < 3) {
                    color = 0xffffff;
                }
                rgb[y * w + x] = color;
            }
        }
        for (Object[] marker : markers) {
            double[] m = world((double[]) marker[0], zoom);
            int px = (int) Math.round(m[0] - c[0] + w / 2d);
            int py = (int) Math.round(m[1] - c[1] + h / 2d);
            for (int y = py - 20; y <= py; y++) {
                for (int x = px - 8; x <= px + 8; x++) {
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        double d = Math.hypot(x - px, y - (py - 12));
                        if (d <= 8 || (Math.abs(x - px) <= 1 && y > py - 12)) {
                            rgb[y * w + x] = d > 6.5 && d <= 8 ? 0x202020 : (Integer) marker[1];
                        }
                    }
                }
            }
        }
        return png(w, h, rgb);
    }

    /** Web Mercator world pixel of a coordinate at a zoom level (256-pixel tiles). */
    private static double[] world(double[] p, int zoom) {
        double scale = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p[0]))));
        return new double[]{(p[1] + 180) / 360 * scale, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale};
    }

    /** Sky, a row of buildings seen along the heading, and a textured road; the horizon follows the pitch. */
    private static byte[] streetView(Map<String, List<String>> params) throws IOException {
        int[] wh = size(params);
        int w = wh[0];
        int h = wh[1];
        // Only location is read, so a request that names a panorama with pano instead of location
        // fails with 400 here, while Google accepts it. Google also answers places without imagery
        // with a placeholder image; this stub always draws a scene.
        double[] at = point(param(params, "location", ""));
        if (at == null) {
            throw new IllegalArgumentException("location required");
        }
        double heading = Double.parseDouble(param(params, "heading", "0"));
        double fov = Math.max(10, Math.min(120, Double.parseDouble(param(params, "fov", "90"))));
        double pitch = Double.parseDouble(param(params, "pitch", "0"));
        long place = mix((long) Math.floor(at[0] * 1e4) * 3600001 + (long) Math.floor(at[1] * 1e4));
        int horizon = (int) Math.round(h / 2d + pitch * h / fov);
        int[] rgb = new int[w * h];
        for (int x = 0; x < w; x++) {
            double angle = heading + (x / (double) w - 0.5) * fov;
            long house = mix(place + (long) Math.floor(angle / 8));
            int top = horizon - (int) ((0.15 + (house & 255) / 255d * 0.35) * h);
            int wall = 0x8a5a44 + (int) ((house >>> 8) & 0x3f3f3f);
            double inHouse = angle / 8 - Math.floor(angle / 8);
            for (int y = 0; y < h; y++) {
                int color;
                if (y < horizon && (y < top || inHouse < 0.04)) {
                    double t = Math.max(0, Math.min(1, y / (double) Math.max(1, horizon)));
                    color = ((int) (110 + 90 * t) << 16) | ((int) (160 + 65 * t) << 8) | (int) (220 + 25 * t);
                } else if (y < horizon) {
                    boolean window = (inHouse * 10) % 2 > 1 && Math.floorMod(y - top, 14) > 6;
                    color = window ? 0x38404a : wall;
                } else {
                    int grain = (int) (mix(place ^ ((long) y * w + x)) & 7) * 3;
                    int grey = 90 + grain + (Math.abs(x - w / 2) < 3 && Math.floorMod(y, 20) < 10 ? 120 : 0);
                    color = (grey << 16) | (grey << 8) | grey;
                }
                rgb[y * w + x] = color;
            }
        }
        return png(w, h, rgb);
    }

    private static byte[] png(int w, int h, int[] rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    row[1 + x * 3] = (byte) (c >> 16);
                    row[2 + x * 3] = (byte) (c >> 8);
                    row[3 + x * 3] = (byte) c;
                }
                deflate.write(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeInt(w);
        new DataOutputStream(header).writeInt(h);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** SplitMix64 finaliser: spreads a seed over all 64 bits. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
