/*
 * Stand-in for the app's web service (https://appservice.example/api/public/), which can't be had
 * here: a small HTTP server on loopback that searches its own list of cities and saves accounts
 * by mobile number. Point the app at it with the system property dmod.service.url.
 */
package com.org.dmod.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServiceStub {
    private static final String[][] CITIES = {
            {"1", "Mumbai"}, {"2", "Navi Mumbai"}, {"3", "New Delhi"}, {"4", "Bengaluru"},
            {"5", "Chennai"}, {"6", "Kolkata"}, {"7", "Hyderabad"}, {"8", "Pune"},
            {"9", "Ahmedabad"}, {"10", "Jaipur"}, {"11", "Nagpur"}, {"12", "Lucknow"}};
    private static final String[] REQUIRED = {"mobile", "name", "email", "age", "gender"};

    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();
    private final HttpServer server;

    private interface Handler {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    /** Starts the service on the given loopback port, 0 for a free one. */
    public WebServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/public/getcitystates", exchange -> reply(exchange, this::searchCities));
        server.createContext("/api/public/user", exchange -> reply(exchange, this::saveAccount));
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The accounts saved, by mobile number. */
    public Map<String, JSONObject> getAccounts() {
        return accounts;
    }

    public void stop() {
        server.stop(0);
    }

    private void reply(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject answer;
        try {
            answer = handler.answer(new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            answer = refusal(e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject searchCities(JSONObject request) throws JSONException {
        String keyword = request.getString("city_keyword").replace("%20", " ").toLowerCase(Locale.ROOT);
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (String[] city : CITIES) {
            if (city[1].toLowerCase(Locale.ROOT).contains(keyword)) {
                result.add(Map.of("id", city[0], "city_name", city[1]));
            }
        }
        return result.isEmpty() ? new JSONObject() : new JSONObject(Map.of("error", false, "result", result));
    }

    private synchronized JSONObject saveAccount(JSONObject account) throws JSONException {
        for (String field : REQUIRED) {
            if (account.isNull(field) || account.getString(field).isEmpty()) {
                return refusal(field + " is missing");
            }
        }
        if (!account.isNull("city") && !isCityId(account.getString("city"))) {
            return refusal("unknown city");
        }
        String mobile = account.getString("mobile");
        for (JSONObject other : accounts.values()) {
            if (!other.getString("mobile").equals(mobile)
                    && other.getString("email").equalsIgnoreCase(account.getString("email"))) {
                return refusal("email is already registered");
            }
        }
        accounts.put(mobile, account);
        return new JSONObject(Map.of("error", false));
    }

    private static boolean isCityId(String id) {
        for (String[] city : CITIES) {
            if (city[0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject refusal(String message) {
        return new JSONObject(Map.of("error", true, "message", String.valueOf(message)));
    }
}
