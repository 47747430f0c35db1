/*
 * Stand-in for the location web services that the location code (com.taldario.android.locationa)
 * calls, served on the port-80 server: the realxy.do offset service (its host is listed in
 * stubs/hosts), the reverse geocoder (reached through the system property locationa.geocoder, set
 * in surefire's argLine) and the Gears network location service behind WifiInfoManager.callGear
 * (its host is listed in stubs/hosts). Each answer is computed from the request: the offset by the
 * published WGS-84 to GCJ-02 formula, the address from a small table of places in 上海 (nearest
 * first), the position as the mean of the known cells and access points that are sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeoServices {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** district, street, street number, latitude, longitude */
    private static final String[][] PLACES = {
            {"徐汇区", "漕溪北路", "88号", "31.1957", "121.4379"},
            {"黄浦区", "南京东路", "300号", "31.2385", "121.4823"},
            {"浦东新区", "世纪大道", "100号", "31.2363", "121.5060"},
            {"静安区", "南京西路", "1266号", "31.2290", "121.4532"},
            {"长宁区", "延安西路", "1319号", "31.2118", "121.4232"},
            {"杨浦区", "四平路", "1239号", "31.2823", "121.5022"},
    };

    /** known cells ("mcc:mnc:lac:cid") and access points (MAC) with their latitude, longitude */
    private static final Map<String, double[]> BEACONS = new HashMap<String, double[]>();

    static {
        BEACONS.put("460:0:6180:12345", new double[]{31.2385, 121.4823});
        BEACONS.put("460:0:6180:12346", new double[]{31.2363, 121.5060});
        BEACONS.put("00:1a:2b:3c:4d:5e", new double[]{31.1957, 121.4379});
    }

    private GeoServices() {
    }

    public static void mount(HttpServer backend, HttpServer web) {
        web.createContext("/json/realxy.do", ex -> {
            Map<String, String> q = query(ex);
            double[] gcj = toGcj(Double.parseDouble(q.get("y")), Double.parseDouble(q.get("x")));
            reply(ex, Map.of("result", new double[]{gcj[1], gcj[0]}));
        });
        web.createContext("/maps/api/geocode/json", ex -> {
            String[] latlng = query(ex).get("latlng").split(",");
            double lat = Double.parseDouble(latlng[0]);
            double lng = Double.parseDouble(latlng[1]);
            List<String[]> places = new ArrayList<String[]>(Arrays.asList(PLACES));
            places.sort(Comparator.comparingDouble(p -> Math.hypot(Double.parseDouble(p[3]) - lat,
                    Double.parseDouble(p[4]) - lng)));
            List<Object> results = new ArrayList<Object>();
            for (String[] p : places) {
                results.add(Map.of("formatted_address", "中国上海" + p[0] + p[1] + p[2],
                        "address_components", List.of(component(p[2], "street_number"),
                                component(p[1], "route"), component(p[0], "sublocality"),
                                component("上海", "locality"),
                                component("上海市", "administrative_area_level_1"),
                                component("中国", "country"))));
            }
            reply(ex, Map.of("status", "OK", "results", results));
        });
        web.createContext("/loc/json", ex -> {
            Map<?, ?> request = JSON.readValue(ex.getRequestBody(), Map.class);
            List<String> keys = new ArrayList<String>();
            for (Object o : (List<?>) request.get("cell_towers")) {
                Map<?, ?> t = (Map<?, ?>) o;
                keys.add(t.get("mobile_country_code") + ":" + t.get("mobile_network_code") + ":"
                        + t.get("location_area_code") + ":" + t.get("cell_id"));
            }
            for (Object o : (List<?>) request.get("wifi_towers")) {
                keys.add(String.valueOf(((Map<?, ?>) o).get("mac_address")).toLowerCase());
            }
            double lat = 0, lng = 0;
            int known = 0;
            for (String key : keys) {
                double[] at = BEACONS.get(key);
                if (at != null) {
                    lat += at[0];
                    lng += at[1];
                    known++;
                }
            }
            // the service answers {} for beacons it does not know
            reply(ex, known == 0 ? Map.of() : Map.of("location",
                    Map.of("latitude", lat / known, "longitude", lng / known)));
        });
    }

    private static Map<String, Object> component(String name, String type) {
        return Map.of("long_name", name, "short_name", name, "types", List.of(type, "political"));
    }

    /** WGS-84 latitude, longitude to GCJ-02 (Krasovsky ellipsoid), as the offset service does */
    static double[] toGcj(double lat, double lng) {
        double a = 6378245.0, ee = 0.00669342162296594323;
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double wave(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
