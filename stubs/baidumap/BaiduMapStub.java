// Stand-in for the Baidu Map geocoding v3 service (api.map.baidu.com/geocoding/v3/), for local runs
// and tests only. It answers GET /geocoding/v3/?address=...&output=json&ak=... from the address
// table addresses.tsv beside it (address, lat, lng): status 0 with result.location when the
// address is listed, status 1 when it is not, and a key error (status 101) when ak is missing.
// Start from the project root: java stubs/baidumap/BaiduMapStub.java [port [table]] (port 8091 on
// 127.0.0.1 by default).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BaiduMapStub {
    private static final Map<String, String[]> ADDRESSES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path table = Paths.get(args.length > 1 ? args[1] : "stubs/baidumap/addresses.tsv");
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) {
                ADDRESSES.put(fields[0].trim(), new String[]{fields[1].trim(), fields[2].trim()});
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/geocoding/v3/", BaiduMapStub::geocode);
        server.start();
        System.out.println("Baidu Map stand-in on 127.0.0.1:" + port + ", " + ADDRESSES.size() + " addresses");
    }

    private static void geocode(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !"/geocoding/v3/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (query.getOrDefault("ak", "").isEmpty()) {
            body = "{\"status\":101,\"message\":\"AK参数不存在\"}";
        } else if (ADDRESSES.containsKey(query.getOrDefault("address", "").trim())) {
            String[] latLng = ADDRESSES.get(query.get("address").trim());
            body = "{\"status\":0,\"result\":{\"location\":{\"lng\":" + latLng[1] + ",\"lat\":" + latLng[0]
                    + "},\"precise\":1,\"confidence\":80,\"comprehension\":100,\"level\":\"门址\"}}";
        } else {
            body = "{\"status\":1,\"message\":\"Internal Service Error:无相关结果\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
