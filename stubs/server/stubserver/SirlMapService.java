package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SIRL map and routing backend (README "Stand-ins"), under the SIRL base {@code /sirl/1/}:
 * {@code locations/getMap} (the map parameters and the address of the tile zip), the tile zip itself (drawn from
 * its own floor plan: a 40 x 20 m store with four shelves, in detail levels "1000" and "500", 256 px tiles) and
 * {@code nodes/route} (shortest walks along the store's walkways from the current position to the nearest
 * destination left, and on, each destination's nearest node marked as such).
 */
public class SirlMapService implements HttpHandler {
    public static final String BASE = "/sirl/1/";
    /** The one mapped location that has a map here. */
    public static final int ML_ID = 1;
    static final double WIDTH_M = 40;
    static final double HEIGHT_M = 20;
    static final int PIXELS_PER_M = 20;
    /** Shelves as {xMin, yMin, xMax, yMax} in metres, y upward. */
    static final double[][] SHELVES = {{6, 4, 8, 16}, {14, 4, 16, 16}, {22, 4, 24, 16}, {30, 4, 32, 16}};
    static final double[] WALKWAY_X = {3, 11, 19, 27, 35};
    static final double[] WALKWAY_Y = {2, 18};

    private final List<double[]> nodes = new ArrayList<>();
    private final List<List<Integer>> edges = new ArrayList<>();

    public static void register(StubServer server) {
        SirlMapService service = new SirlMapService();
        server.http().createContext(BASE + "locations/getMap", service);
        server.http().createContext(BASE + "maps/", service);
        server.http().createContext(BASE + "nodes/route", service);
    }

    SirlMapService() {
        // Walkway nodes every metre: along the front and back walkways, and up each walkway between the shelves.
        Map<String, Integer> index = new HashMap<>();
        for (double y : WALKWAY_Y) {
            for (int x = 3; x <= 35; x++) {
                node(index, x, y);
            }
        }
        for (double x : WALKWAY_X) {
            for (int y = 2; y <= 18; y++) {
                node(index, x, y);
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            for (int j = 0; j < nodes.size(); j++) {
                if (i != j && distance(nodes.get(i), nodes.get(j)[0], nodes.get(j)[1]) == 1) {
                    edges.get(i).add(j);
                }
            }
        }
    }

    private void node(Map<String, Integer> index, double x, double y) {
        if (!index.containsKey(x + "," + y)) {
            index.put(x + "," + y, nodes.size());
            nodes.add(new double[]{x, y});
            edges.add(new ArrayList<Integer>());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals(BASE + "locations/getMap")) {
            int mlId = Integer.parseInt(query.get("mlId"));
            if (mlId != ML_ID) {
                StubServer.json(exchange, 404, "{\"error\":{\"statusCode\":404,\"message\":\"no map\"}}");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            StubServer.json(exchange, 200, mapJson(mlId, "http://" + host + BASE + "maps/" + mlId + "/tiles.zip").toString());
        } else if (path.equals(BASE + "maps/" + ML_ID + "/tiles.zip")) {
            StubServer.send(exchange, 200, "application/zip", tileZip());
        } else if (path.equals(BASE + "nodes/route")) {
            JsonArray routeTo = JsonParser.parseString(query.get("routeTo")).getAsJsonArray();
            double x = Double.parseDouble(query.get("xCurrent"));
            double y = Double.parseDouble(query.get("yCurrent"));
            StubServer.json(exchange, 200, route(Integer.parseInt(query.get("mlId")), x, y, routeTo).toString());
        } else {
            StubServer.json(exchange, 404, "{}");
        }
    }

    static JsonObject mapJson(int mlId, String mapUrl) {
        JsonObject param = new JsonObject();
        param.addProperty("pixelWidth", (int) (WIDTH_M * PIXELS_PER_M));
        param.addProperty("pixelHeight", (int) (HEIGHT_M * PIXELS_PER_M));
        param.addProperty("xMinimum", 0.0);
        param.addProperty("xMaximum", WIDTH_M);
        param.addProperty("yMinimum", 0.0);
        param.addProperty("yMaximum", HEIGHT_M);
        JsonObject map = new JsonObject();
        map.addProperty("mlId", mlId);
        map.addProperty("tileSet", "store-" + mlId);
        map.addProperty("mapUrl", mapUrl);
        map.add("mapParam", param);
        map.add("mapBound", new JsonArray());
        JsonObject root = new JsonObject();
        root.add("sirlMap", map);
        return root;
    }

    /** The floor plan at each detail level ("1000" = scale 1, "500" = scale 0.5), cut into 256 px tiles. */
    static byte[] tileZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int level : new int[]{1000, 500}) {
                zip.putNextEntry(new ZipEntry(level + "/"));
                zip.closeEntry();
                double scale = level / 1000.0 * PIXELS_PER_M;
                int width = (int) (WIDTH_M * scale);
                int height = (int) (HEIGHT_M * scale);
                BufferedImage plan = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = plan.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.GRAY);
                for (double[] shelf : SHELVES) {
                    g.fillRect((int) (shelf[0] * scale), (int) ((HEIGHT_M - shelf[3]) * scale),
                            (int) ((shelf[2] - shelf[0]) * scale), (int) ((shelf[3] - shelf[1]) * scale));
                }
                g.setColor(Color.BLACK);
                g.drawRect(0, 0, width - 1, height - 1);
                g.dispose();
                for (int row = 0; row * 256 < height; row++) {
                    for (int column = 0; column * 256 < width; column++) {
                        BufferedImage tile = plan.getSubimage(column * 256, row * 256,
                                Math.min(256, width - column * 256), Math.min(256, height - row * 256));
                        zip.putNextEntry(new ZipEntry(level + "/tile-" + column + "-" + row + ".png"));
                        ImageIO.write(tile, "png", zip);
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * From the node nearest the start, the shortest walk to the nearest (by walking) of the destinations left, then
     * on from there, until every destination's node is reached; each destination's node is marked.
     */
    JsonArray route(int mlId, double x, double y, JsonArray routeTo) {
        JsonArray route = new JsonArray();
        int from = nearest(x, y);
        route.add(nodeJson(mlId, from, false));
        List<Integer> left = new ArrayList<>();
        for (int d = 0; d < routeTo.size(); d++) {
            JsonArray destination = routeTo.get(d).getAsJsonArray();
            left.add(nearest(destination.get(0).getAsDouble(), destination.get(1).getAsDouble()));
        }
        while (!left.isEmpty()) {
            List<Integer> walk = null;
            for (int to : left) {
                List<Integer> candidate = shortestWalk(from, to);
                if (walk == null || candidate.size() < walk.size()) {
                    walk = candidate;
                }
            }
            int to = walk.get(walk.size() - 1);
            for (int i = 1; i < walk.size(); i++) {
                route.add(nodeJson(mlId, walk.get(i), i == walk.size() - 1));
            }
            if (walk.size() == 1) {
                route.add(nodeJson(mlId, to, true));
            }
            left.remove(Integer.valueOf(to));
            from = to;
        }
        return route;
    }

    private JsonObject nodeJson(int mlId, int node, boolean destination) {
        JsonObject json = new JsonObject();
        json.addProperty("mlId", mlId);
        json.addProperty("id", node + 1);
        json.addProperty("xLoc", nodes.get(node)[0]);
        json.addProperty("yLoc", nodes.get(node)[1]);
        json.addProperty("destination", destination);
        return json;
    }

    private int nearest(double x, double y) {
        int best = 0;
        for (int i = 1; i < nodes.size(); i++) {
            if (distance(nodes.get(i), x, y) < distance(nodes.get(best), x, y)) {
                best = i;
            }
        }
        return best;
    }

    private List<Integer> shortestWalk(int from, int to) {
        final double[] cost = new double[nodes.size()];
        int[] previous = new int[nodes.size()];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        Arrays.fill(previous, -1);
        cost[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[1], b[1]));
        queue.add(new double[]{from, 0});
        while (!queue.isEmpty()) {
            int node = (int) queue.poll()[0];
            for (int next : edges.get(node)) {
                double through = cost[node] + 1;
                if (through < cost[next]) {
                    cost[next] = through;
                    previous[next] = node;
                    queue.add(new double[]{next, through});
                }
            }
        }
        List<Integer> walk = new ArrayList<>();
        for (int node = to; node != -1; node = previous[node]) {
            walk.add(0, node);
        }
        return walk;
    }

    private static double distance(double[] node, double x, double y) {
        return Math.hypot(node[0] - x, node[1] - y);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
