/*
 * Stand-in for every server the app talks to (tests, launcher): a JDK HTTP server on 127.0.0.1; only the path
 * counts. Draws: those of src/main/assets/drawdata.txt and three newer ones.
 */
package com.jallevo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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

/**
 * Serves canned JSON over HTTP on a free loopback port: each request is logged, its form body is
 * URL-decoded into parameters, and the reply is chosen by the last path segment, with unknown
 * names answering an OK status and any JSONException an ERROR one. The extra draws are seeded from
 * the last file draw's ID, so each run gives the same numbers and dates. Synced columns are keyed
 * by device, draw ID and numbers; only unseen ones are queued for every other known device, whose
 * queue is emptied into the reply to its next sync. Number statistics count all stored columns,
 * and the public accessors copy state under the same lock as the replies.
 */
public class StubServer implements HttpHandler {

    private static final int NEW_DRAWS = 3;

    public final String url;

    private final HttpServer server;
    // {id, date, "n,n,…"}, oldest first
    private final List<String[]> draws = new ArrayList<String[]>();
    private final List<String> requests = new ArrayList<String>();
    private final LinkedHashSet<String> devices = new LinkedHashSet<String>();
    private final LinkedHashMap<String, String[]> columns = new LinkedHashMap<String, String[]>();
    private final Map<String, JSONArray> inbox = new HashMap<String, JSONArray>();

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    private StubServer() throws IOException {
        loadDraws();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<String> devices() {
        return new ArrayList<String>(devices);
    }

    public synchronized void registerDevice(String token) {
        devices.add(token);
    }

    public synchronized List<String[]> columns() {
        return new ArrayList<String[]>(columns.values());
    }

    public synchronized List<String[]> newDraws() {
        return new ArrayList<String[]>(draws.subList(draws.size() - NEW_DRAWS, draws.size()));
    }

    private void loadDraws() throws IOException {
        String lastId = null;
        LocalDate lastDate = null;
        for (String line : Files.readAllLines(Paths.get("src/main/assets/drawdata.txt"), StandardCharsets.UTF_8)) {
            String[] parts = line.split("#");
            StringBuilder numbers = new StringBuilder(parts[2].split(",")[0]);
            for (int i = 3; i < parts.length; i++) numbers.append(",").append(parts[i].split(",")[0]);
            draws.add(new String[]{lastId = parts[0], parts[1], numbers.toString()});
            lastDate = LocalDate.parse(parts[1]);
        }
        Random random = new Random(Integer.parseInt(lastId));
        for (int d = 1; d <= NEW_DRAWS; d++) {
            lastDate = lastDate.plusDays(lastDate.getDayOfWeek() == DayOfWeek.FRIDAY ? 4 : 3);
            int[] picked = random.ints(1, 29).distinct().limit(7).sorted().toArray();
            draws.add(new String[]{String.valueOf(Integer.parseInt(lastId) + d), lastDate.toString(), Arrays.toString(picked).replaceAll("[\\[\\] ]", "")});
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
        } catch (JSONException e) {
            answer = "{\"JsonRespStatus\":\"ERROR\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, String body) throws JSONException, IOException {
        requests.add(path + " " + body);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String regId = params.getOrDefault("regID", "");
        JSONObject answer = new JSONObject();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "getnewdraws.php": {
                int after = Integer.parseInt("0" + params.get("lastDrawID"));
                JSONArray found = new JSONArray();
                for (String[] draw : draws) {
                    if (Integer.parseInt(draw[0]) > after) found.put(new JSONObject().put("drawID", draw[0]).put("drawDate", draw[1])
                            .put("drawNumbers", new JSONArray(Arrays.asList(draw[2].split(",")))).put("bonusBall", ""));
                }
                return answer.put("JsonRespDrawData", found);
            }
            case "getdevices.php": {
                JSONArray list = new JSONArray();
                for (String device : devices) if (!device.equals(regId)) list.put(new JSONObject().put("regID", device));
                return answer.put("JsonRespDevices", list);
            }
            case "syncusrcolumns.php": {
                if (regId.length() > 0) devices.add(regId);
                JSONArray sent = new JSONArray(params.getOrDefault("columns", "[]"));
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject c = sent.getJSONObject(i);
                    String[] column = {regId, c.optString("drawID"), c.optString("drawDate"), c.optString("numbers"), c.optString("jokers")};
                    if (columns.put(regId + "|" + column[1] + "|" + column[3], column) != null) continue;
                    for (String device : devices) if (!device.equals(regId)) inbox.computeIfAbsent(device, d -> new JSONArray()).put(c);
                }
                JSONArray received = inbox.remove(regId);
                return answer.put("JsonRespStored", sent.length()).put("JsonRespColumns", received == null ? new JSONArray() : received);
            }
            case "getusrnumsstat.php": {
                int[] users = new int[29];
                for (String[] column : columns.values()) {
                    for (String n : column[3].split(",")) {
                        int number = Integer.parseInt("0" + n);
                        if (number < 29) users[number]++;
                    }
                }
                JSONArray numbers = new JSONArray();
                for (int n = 1; n < 29; n++) numbers.put(new JSONObject().put("number", n).put("users", users[n]));
                return answer.put("JsonRespDrawID", new JSONArray().put(new JSONObject().put("drawID", draws.get(draws.size() - 1)[0])))
                        .put("JsonRespNumbers", numbers).put("JsonRespJokers", new JSONArray());
            }
            case "registerdevice.php":
                if (regId.length() > 0) devices.add(regId);
            default:
                return answer.put("JsonRespStatus", "OK");
        }
    }
}
