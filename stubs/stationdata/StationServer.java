// Stand-in for the station-data server that Widget asks for air data (it can't be had here).
// A small working replacement on a loopback port: GET <base>/{device}/@{lon},{lat} answers with the
// station of that device nearest to the point, read from stations.tsv beside this file, and grades
// each reading by Korea's bands. An unknown device gets 404 with a JSON error.
package stationdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {
    private static final String PATH = "/api/v2/stations/";
    private static final String[] READINGS = {"pm25", "pm10"};
    /** Upper bounds of GOOD, MODERATE and UNHEALTHY for each reading; above them is VERY_UNHEALTHY. */
    private static final double[][] BANDS = {{15, 35, 75}, {30, 80, 150}};
    private static final String[] GRADES = {"GOOD", "MODERATE", "UNHEALTHY", "VERY_UNHEALTHY"};
    private static final String[] COLORS = {"blue", "green", "orange", "red"};

    private final HttpServer server;
    private final List<String[]> stations;

    /** Starts the server on a free loopback port. */
    public StationServer() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/stationdata/stations.tsv"));
        stations = lines.subList(1, lines.size()).stream().map(line -> line.split("\t", -1)).toList();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** The base URL that the widget puts the device and the point after. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String[] request = exchange.getRequestURI().getPath().substring(PATH.length()).split("/@|,");
            String[] station = request.length != 3 ? null
                    : nearest(request[0], Double.parseDouble(request[2]), Double.parseDouble(request[1]));
            if (station == null) {
                status = request.length != 3 ? 400 : 404;
                body = new JSONObject().put("error", "no station for " + exchange.getRequestURI()).toString();
            } else {
                body = new JSONObject().put("name", station[1]).put("datalog", datalog(station)).toString();
            }
        } catch (NumberFormatException | JSONException e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(String device, double latitude, double longitude) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] station : stations) {
            if (!station[0].equals(device)) {
                continue;
            }
            double north = Double.parseDouble(station[2]) - latitude;
            double east = (Double.parseDouble(station[3]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = north * north + east * east;
            if (distance < bestDistance) {
                best = station;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static JSONObject datalog(String[] station) throws JSONException {
        JSONObject datalog = new JSONObject().put("date", station[4]);
        for (int i = 0; i < READINGS.length; i++) {
            String value = station[5 + i];
            String grade = "NOT_AVAILABLE";
            String color = "gray";
            if (!value.isEmpty()) {
                double number = Double.parseDouble(value);
                int band = 0;
                while (band < BANDS[i].length && number > BANDS[i][band]) {
                    band++;
                }
                grade = number < 0 ? "INVALID" : GRADES[band];
                color = number < 0 ? color : COLORS[band];
            }
            datalog.put(READINGS[i], value).put(READINGS[i] + "Grade", grade).put(READINGS[i] + "GradeColor", color);
        }
        return datalog;
    }
}
