/*
 * Stand-in for every server the app talks to (numbers-server, draws, lottery, stats … .example),
 * for tests and the launcher: one JDK HTTP server on 127.0.0.1. Point the app at it with
 * System.setProperty("server.url", server.url); ServerClient then sends every request here and
 * only the path counts. Its own data: the draws of src/main/assets/drawdata.txt (or the file named
 * by the system property stub.drawdata) and three newer draws made from them. Registered tokens
 * are the user's devices; synced columns are kept and counted by getusrnumsstat.php; every request
 * is recorded.
 */
package com.jallevo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StubServer implements HttpHandler {

    public static final int NUMBERS = 28;
    public static final int PER_DRAW = 7;
    public static final int NEW_DRAWS = 3;

    /** http://127.0.0.1:PORT */
    public final String url;

    private final HttpServer server;
    /** The server's draws, oldest first: {id, date, "n,n,…"}; the bundled ones, then the newer ones. */
    private final List<String[]> draws = new ArrayList<String[]>();
    private final List<String> requests = new ArrayList<String>();
    private final LinkedHashSet<String> devices = new LinkedHashSet<String>();
    /** Synced columns by sender|drawID|numbers: {sender, drawID, drawDate, numbers, jokers}. */
    private final LinkedHashMap<String, String[]> columns = new LinkedHashMap<String, String[]>();
    private final Map<String, List<String[]>> inbox = new HashMap<String, List<String[]>>();

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    private StubServer() throws IOException {
        loadDraws(new File(System.getProperty("stub.drawdata", "src/main/assets/drawdata.txt")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "path body" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<String> devices() {
        return new ArrayList<String>(devices);
    }

    public synchronized void registerDevice(String token) {
        devices.add(token);
    }

    /** Synced columns: {sender, drawID, drawDate, numbers, jokers}. */
    public synchronized List<String[]> columns() {
        return new ArrayList<String[]>(columns.values());
    }

    /** The draws newer than the bundled ones: {id, date, "n,n,…"}. */
    public synchronized List<String[]> newDraws() {
        return new ArrayList<String[]>(draws.subList(draws.size() - NEW_DRAWS, draws.size()));
    }

    private void loadDraws(File file) throws IOException {
        String lastId = "1083";
        LocalDate lastDate = LocalDate.parse("2024-07-26");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("#");
                if (parts.length < 3) continue;
                StringBuilder numbers = new StringBuilder();
                for (int i = 2; i < parts.length; i++) numbers.append(i > 2 ? "," : "").append(parts[i].split(",")[0].trim());
                draws.add(new String[]{parts[0], parts[1], numbers.toString()});
                lastId = parts[0];
                lastDate = LocalDate.parse(parts[1]);
            }
        }
        Random random = new Random(Integer.parseInt(lastId));
        for (int d = 1; d <= NEW_DRAWS; d++) {
            lastDate = lastDate.plusDays(lastDate.getDayOfWeek() == DayOfWeek.FRIDAY ? 4 : 3);
            int[] picked = random.ints(1, NUMBERS + 1).distinct().limit(PER_DRAW).sorted().toArray();
            StringBuilder numbers = new StringBuilder();
            for (int n : picked) numbers.append(numbers.length() > 0 ? "," : "").append(n);
            draws.add(new String[]{String.valueOf(Integer.parseInt(lastId) + d), lastDate.toString(), numbers.toString()});
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        if (exchange.getRequestURI().getRawQuery() != null) body = exchange.getRequestURI().getRawQuery() + (body.length() > 0 ? "&" + body : "");
        String answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), path, body, parse(body)).toString();
        } catch (JSONException e) {
            answer = "{\"JsonRespStatus\":\"ERROR\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String name, String path, String body, Map<String, String> params) throws JSONException {
        requests.add(path + " " + body);
        String regId = params.containsKey("regID") ? params.get("regID") : "";
        JSONObject answer = new JSONObject();
        switch (name) {
            case "getnewdraws.php": {
                int after = toInt(params.get("lastDrawID"));
                JSONArray found = new JSONArray();
                for (String[] draw : draws) {
                    if (toInt(draw[0]) <= after) continue;
                    found.put(new JSONObject().put("drawID", draw[0]).put("drawDate", draw[1])
                            .put("drawNumbers", new JSONArray(Arrays.asList(draw[2].split(",")))).put("bonusBall", ""));
                }
                return answer.put("JsonRespDrawData", found);
            }
            case "registerdevice.php":
                if (regId.length() > 0) devices.add(regId);
                return answer.put("JsonRespStatus", "OK");
            case "getdevices.php": {
                JSONArray list = new JSONArray();
                for (String device : devices) if (!device.equals(regId)) list.put(new JSONObject().put("regID", device));
                return answer.put("JsonRespDevices", list);
            }
            case "syncusrcolumns.php": {
                if (regId.length() > 0) devices.add(regId);
                JSONArray sent = new JSONArray(params.containsKey("columns") ? params.get("columns") : "[]");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject c = sent.getJSONObject(i);
                    String[] column = {regId, c.optString("drawID"), c.optString("drawDate"), c.optString("numbers"), c.optString("jokers")};
                    if (columns.put(regId + "|" + column[1] + "|" + column[3], column) != null) continue;
                    for (String device : devices) {
                        if (device.equals(regId)) continue;
                        if (!inbox.containsKey(device)) inbox.put(device, new ArrayList<String[]>());
                        inbox.get(device).add(column);
                    }
                }
                JSONArray received = new JSONArray();
                List<String[]> waiting = inbox.remove(regId);
                if (waiting != null) {
                    for (String[] column : waiting) {
                        received.put(new JSONObject().put("drawID", column[1]).put("drawDate", column[2])
                                .put("numbers", column[3]).put("jokers", column[4]));
                    }
                }
                return answer.put("JsonRespStored", sent.length()).put("JsonRespColumns", received);
            }
            case "getusrnumsstat.php": {
                int[] users = new int[NUMBERS + 1];
                for (String[] column : columns.values()) {
                    for (String n : column[3].split(",")) {
                        int number = toInt(n);
                        if (number >= 1 && number <= NUMBERS) users[number]++;
                    }
                }
                JSONArray numbers = new JSONArray();
                for (int n = 1; n <= NUMBERS; n++) numbers.put(new JSONObject().put("number", n).put("users", users[n]));
                return answer.put("JsonRespDrawID", new JSONArray().put(new JSONObject().put("drawID", draws.isEmpty() ? "0" : draws.get(draws.size() - 1)[0])))
                        .put("JsonRespNumbers", numbers).put("JsonRespJokers", new JSONArray());
            }
            default:
                return answer.put("JsonRespStatus", "OK");
        }
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
