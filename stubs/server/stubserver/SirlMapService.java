package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * Stand-in for the SIRL map and routing backend (README "Stand-ins"), under {@code /1/} beside {@link SirlService},
 * for the floors of {@code stubs/server/sirl-store.json} that have walkways: {@code locations/getMap} (the map
 * parameters and the address of the tile zip), the tile zip itself (the floor plan drawn from the floor's bounds and
 * shelves, in detail levels "1000" and "500", 256 px tiles) and {@code nodes/route} (shortest walks along the
 * walkways from the current position to the nearest destination left, and on, each destination's nearest walkway
 * point marked as such).
 */
public class SirlMapService {
    static final int PIXELS_PER_M = 20;

    /** A floor with a map: its bounds, shelves and walkway points a metre apart. */
    static final class Floor {
        final int mlId;
        final double width, height;
        final JsonArray shelves;
        final List<double[]> nodes = new ArrayList<>();
        final List<List<Integer>> edges = new ArrayList<>();
        private final Map<String, Integer> index = new HashMap<>();

        Floor(JsonObject location) {
            mlId = location.get("mlId").getAsInt();
            JsonArray config = location.getAsJsonArray("nodeConfig");
            JsonObject first = config.get(0).getAsJsonObject();
            width = first.get("xMaximum").getAsDouble();
            height = first.get("yMaximum").getAsDouble();
            shelves = location.getAsJsonArray("shelves");
            Map<Integer, JsonObject> byId = new HashMap<>();
            for (JsonElement node : config) {
                byId.put(node.getAsJsonObject().get("nodeId").getAsInt(), node.getAsJsonObject());
            }
            for (JsonElement walkway : location.getAsJsonArray("walkways")) {
                JsonObject a = byId.get(walkway.getAsJsonArray().get(0).getAsInt());
                JsonObject b = byId.get(walkway.getAsJsonArray().get(1).getAsInt());
                double ax = a.get("x").getAsDouble(), ay = a.get("y").getAsDouble();
                double bx = b.get("x").getAsDouble(), by = b.get("y").getAsDouble();
                int steps = (int) Math.round(Math.hypot(bx - ax, by - ay));
                for (int i = 1, previous = node(ax, ay); i <= steps; i++) {
                    int next = node(ax + (bx - ax) * i / steps, ay + (by - ay) * i / steps);
                    edges.get(previous).add(next);
                    edges.get(next).add(previous);
                    previous = next;
                }
            }
        }

        private int node(double x, double y) {
            String key = x + "," + y;
            if (!index.containsKey(key)) {
                index.put(key, nodes.size());
                nodes.add(new double[]{x, y});
                edges.add(new ArrayList<Integer>());
            }
            return index.get(key);
        }
    }

    private final Map<Integer, Floor> floors = new HashMap<>();

    public static void register(StubServer server) {
        SirlMapService service = new SirlMapService();
        HttpServer http = server.http();
        http.createContext("/1/locations/getMap", SirlService.keyed(service::map));
        // the tile zip is fetched by its address alone, without the API key
        http.createContext("/1/maps/", service::tiles);
        http.createContext("/1/nodes/route", SirlService.keyed(service::route));
    }

    SirlMapService() {
        for (JsonElement location : SirlService.store().getAsJsonArray("locations")) {
            if (location.getAsJsonObject().has("walkways")) {
                Floor floor = new Floor(location.getAsJsonObject());
                floors.put(floor.mlId, floor);
            }
        }
    }

    private Floor floor(HttpExchange exchange, String mlId) throws IOException {
        Floor floor = null;
        try {
            floor = floors.get(Integer.parseInt(mlId));
        } catch (NumberFormatException e) {
            // no such floor
        }
        if (floor == null) {
            StubServer.json(exchange, 404, "{\"error\":{\"statusCode\":404,\"message\":\"no map\"}}");
        }
        return floor;
    }

    /** GET locations/getMap?mlId= */
    private void map(HttpExchange exchange) throws IOException {
        Floor floor = floor(exchange, StubServer.query(exchange).get("mlId"));
        if (floor == null) return;
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/1/maps/" + floor.mlId + "/tiles.zip";
        JsonObject param = new JsonObject();
        param.addProperty("pixelWidth", (int) (floor.width * PIXELS_PER_M));
        param.addProperty("pixelHeight", (int) (floor.height * PIXELS_PER_M));
        param.addProperty("xMinimum", 0.0);
        param.addProperty("xMaximum", floor.width);
        param.addProperty("yMinimum", 0.0);
        param.addProperty("yMaximum", floor.height);
        JsonObject map = new JsonObject();
        map.addProperty("mlId", floor.mlId);
        map.addProperty("tileSet", "store-" + floor.mlId);
        map.addProperty("mapUrl", url);
        map.add("mapParam", param);
        map.add("mapBound", new JsonArray());
        JsonObject root = new JsonObject();
        root.add("sirlMap", map);
        StubServer.json(exchange, 200, root.toString());
    }

    /** GET maps/{mlId}/tiles.zip */
    private void tiles(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/1/maps/".length()).split("/");
        if (path.length != 2 || !path[1].equals("tiles.zip")) {
            StubServer.json(exchange, 404, "{}");
            return;
        }
        Floor floor = floor(exchange, path[0]);
        if (floor != null) {
            StubServer.send(exchange, 200, "application/zip", tileZip(floor));
        }
    }

    /** The floor plan at each detail level ("1000" = scale 1, "500" = scale 0.5), cut into 256 px tiles. */
    static byte[] tileZip(Floor floor) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int level : new int[]{1000, 500}) {
                zip.putNextEntry(new ZipEntry(level + "/"));
                zip.closeEntry();
                double scale = level / 1000.0 * PIXELS_PER_M;
                int width = (int) (floor.width * scale);
                int height = (int) (floor.height * scale);
                BufferedImage plan = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = plan.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.GRAY);
                for (JsonElement shelf : floor.shelves) {
                    Polygon outline = new Polygon();
                    for (JsonElement corner : shelf.getAsJsonObject().getAsJsonArray("bounds")) {
                        JsonObject point = corner.getAsJsonObject();
                        outline.addPoint((int) (point.get("x").getAsDouble() * scale),
                                (int) ((floor.height - point.get("y").getAsDouble()) * scale));
                    }
                    g.fillPolygon(outline);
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
     * GET nodes/route?mlId=&xCurrent=&yCurrent=&routeTo=[[x,y],...]: from the walkway point nearest the start, the
     * shortest walk to the nearest (by walking) of the destinations left, then on from there, until every
     * destination's point is reached; each destination's point is marked.
     */
    private void route(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Floor floor = floor(exchange, query.get("mlId"));
        if (floor == null) return;
        JsonArray routeTo = JsonParser.parseString(query.get("routeTo")).getAsJsonArray();
        JsonArray route = new JsonArray();
        int from = nearest(floor, Double.parseDouble(query.get("xCurrent")), Double.parseDouble(query.get("yCurrent")));
        route.add(nodeJson(floor, from, false));
        List<Integer> left = new ArrayList<>();
        for (int d = 0; d < routeTo.size(); d++) {
            JsonArray destination = routeTo.get(d).getAsJsonArray();
            left.add(nearest(floor, destination.get(0).getAsDouble(), destination.get(1).getAsDouble()));
        }
        while (!left.isEmpty()) {
            List<Integer> walk = null;
            for (int to : left) {
                List<Integer> candidate = shortestWalk(floor, from, to);
                if (walk == null || candidate.size() < walk.size()) {
                    walk = candidate;
                }
            }
            int to = walk.get(walk.size() - 1);
            for (int i = 1; i < walk.size(); i++) {
                route.add(nodeJson(floor, walk.get(i), i == walk.size() - 1));
            }
            if (walk.size() == 1) {
                route.add(nodeJson(floor, to, true));
            }
            left.remove(Integer.valueOf(to));
            from = to;
        }
        StubServer.json(exchange, 200, route.toString());
    }

    private static JsonObject nodeJson(Floor floor, int node, boolean destination) {
        JsonObject json = new JsonObject();
        json.addProperty("mlId", floor.mlId);
        json.addProperty("id", node + 1);
        json.addProperty("xLoc", floor.nodes.get(node)[0]);
        json.addProperty("yLoc", floor.nodes.get(node)[1]);
        json.addProperty("destination", destination);
        return json;
    }

    private static int nearest(Floor floor, double x, double y) {
        int best = 0;
        for (int i = 1; i < floor.nodes.size(); i++) {
            if (distance(floor.nodes.get(i), x, y) < distance(floor.nodes.get(best), x, y)) {
                best = i;
            }
        }
        return best;
    }

    private static List<Integer> shortestWalk(Floor floor, int from, int to) {
        final double[] cost = new double[floor.nodes.size()];
        int[] previous = new int[floor.nodes.size()];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        Arrays.fill(previous, -1);
        cost[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[1], b[1]));
        queue.add(new double[]{from, 0});
        while (!queue.isEmpty()) {
            int node = (int) queue.poll()[0];
            for (int next : floor.edges.get(node)) {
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
}
