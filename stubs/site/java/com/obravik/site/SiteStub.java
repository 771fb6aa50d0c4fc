// Stand-in for the booking site, which can't be had here: a small working server on 127.0.0.1
// that serves the calls of DrupalUtility, the courses' pictures and the registration page. Its sign-in is a plain
// stand-in: accounts come from site.json and the registration page, and payment is not rebuilt.
package com.obravik.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The site stand-in. start() serves it on a free port of 127.0.0.1 and points the app at it
 * through the system property "obravik.site".
 */
public class SiteStub {

    private static final String SESSION_NAME = "SESSobravik";

    private final HttpServer server;
    private final int days;
    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private final Map<Long, JSONObject> courses = new LinkedHashMap<Long, JSONObject>();
    /** session id to username */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** tee time id to places booked */
    private final Map<String, Integer> booked = new HashMap<String, Integer>();
    /** confirmation id to booking */
    private final Map<String, JSONObject> bookings = new LinkedHashMap<String, JSONObject>();
    private int nextConfirmation = 1000;

    private SiteStub() throws Exception {
        JSONObject site = new JSONObject(read(SiteStub.class.getResourceAsStream("site.json")));
        days = site.getInt("days");
        JSONArray list = site.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i).getString("password"));
        }
        list = site.getJSONArray("courses");
        for (int i = 0; i < list.length(); i++) {
            courses.put(list.getJSONObject(i).getLong("course_id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    public static SiteStub start() throws Exception {
        SiteStub stub = new SiteStub();
        stub.server.start();
        System.setProperty("obravik.site", stub.url());
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        if (path.equals("/user/register")) {
            register(exchange, body);
            return;
        }
        if (path.startsWith("/images/")) {
            image(exchange, path.substring("/images/".length()));
            return;
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String user = sessions.get(sessionId(exchange));
        JSONObject out = new JSONObject();
        switch (path) {
            case "/api/user/login": {
                String username = in.optString("username");
                String password = accounts.get(username);
                if (password == null || !password.equals(in.optString("password"))) {
                    send(exchange, 401, "application/json", "[\"Wrong username or password.\"]");
                    return;
                }
                String sessid = UUID.randomUUID().toString();
                sessions.put(sessid, username);
                int uid = 1;
                for (String name : accounts.keySet()) {
                    if (name.equals(username)) break;
                    uid++;
                }
                out.put("sessid", sessid).put("session_name", SESSION_NAME)
                        .put("user", new JSONObject().put("uid", uid).put("name", username));
                break;
            }
            case "/api/user/logout":
                if (user == null) {
                    send(exchange, 406, "application/json", "[\"User is not logged in.\"]");
                    return;
                }
                sessions.remove(sessionId(exchange));
                out.put("result", true);
                break;
            case "/api/courses": {
                JSONArray list = new JSONArray();
                for (JSONObject course : courses.values()) {
                    list.put(new JSONObject(course.toString())
                            .put("image_url", url() + "/images/" + course.getString("image_name")));
                }
                out.put("courses", list);
                break;
            }
            case "/api/teetimes":
                out.put("days", teeTimes(in.getLong("course_id")));
                break;
            case "/api/booking/book":
            case "/api/booking/list":
            case "/api/booking/cancel":
                if (user == null) {
                    send(exchange, 403, "application/json", "[\"Access denied.\"]");
                    return;
                }
                out = booking(path.substring("/api/booking/".length()), in, user);
                if (out == null) {
                    send(exchange, 409, "application/json", "[\"Not possible.\"]");
                    return;
                }
                break;
            default:
                send(exchange, 404, "text/plain", "Not found");
                return;
        }
        send(exchange, 200, "application/json", out.toString());
    }

    /**
     * Returns the answer, or null when the booking or cancel is refused.
     */
    private JSONObject booking(String call, JSONObject in, String user) throws Exception {
        JSONObject out = new JSONObject();
        if (call.equals("book")) {
            String teeTimeId = in.getString("teetime_id");
            int players = in.getInt("players");
            JSONObject teeTime = findTeeTime(teeTimeId);
            if (teeTime == null || players < 1 || players > teeTime.getInt("players")) return null;
            String confirmationId = "OB" + nextConfirmation++;
            booked.put(teeTimeId, booked.getOrDefault(teeTimeId, 0) + players);
            bookings.put(confirmationId, new JSONObject().put("confirmation_id", confirmationId)
                    .put("user", user).put("teetime_id", teeTimeId).put("course_name", teeTime.getString("course_name"))
                    .put("time", teeTime.getLong("time")).put("players", players));
            out.put("confirmation_id", confirmationId);
        } else if (call.equals("list")) {
            JSONArray list = new JSONArray();
            for (JSONObject booking : bookings.values()) {
                if (booking.getString("user").equals(user)) list.put(booking);
            }
            out.put("bookings", list);
        } else {
            JSONObject booking = bookings.get(in.getString("confirmation_id"));
            if (booking == null || !booking.getString("user").equals(user)) return null;
            bookings.remove(booking.getString("confirmation_id"));
            String teeTimeId = booking.getString("teetime_id");
            booked.put(teeTimeId, booked.get(teeTimeId) - booking.getInt("players"));
            out.put("result", true);
        }
        return out;
    }

    /**
     * The course's tee times from today on, one array a day, each time with the places left.
     * Full times are left out, and a course that the site does not know has no days.
     */
    private JSONArray teeTimes(long courseId) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject course = courses.get(courseId);
        if (course == null) return result;
        int first = minutes(course.getString("first"));
        int last = minutes(course.getString("last"));
        for (int d = 0; d < days; d++) {
            JSONArray day = new JSONArray();
            for (int m = first; m <= last; m += course.getInt("interval")) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, m);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, d);
                String id = courseId + "-" + calendar.getTimeInMillis();
                int left = course.getInt("players") - booked.getOrDefault(id, 0);
                if (left > 0) {
                    day.put(new JSONObject().put("id", id).put("course_name", course.getString("course_name"))
                            .put("time", calendar.getTimeInMillis()).put("price", course.getDouble("price"))
                            .put("players", left));
                }
            }
            result.put(day);
        }
        return result;
    }

    private JSONObject findTeeTime(String teeTimeId) throws Exception {
        JSONArray days = teeTimes(Long.parseLong(teeTimeId.substring(0, teeTimeId.indexOf('-'))));
        for (int d = 0; d < days.length(); d++) {
            for (int i = 0; i < days.getJSONArray(d).length(); i++) {
                JSONObject teeTime = days.getJSONArray(d).getJSONObject(i);
                if (teeTime.getString("id").equals(teeTimeId)) return teeTime;
            }
        }
        return null;
    }

    /**
     * A course's picture, or its thumbnail under "thmb_" and the picture's name, from the files
     * beside site.json. They go out as application/octet-stream, whose content a Java URL hands
     * back as a stream, as the app reads it.
     */
    private void image(HttpExchange exchange, String name) throws IOException {
        InputStream in = SiteStub.class.getResourceAsStream(name);
        if (in == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else {
            send(exchange, 200, "application/octet-stream", in.readAllBytes());
        }
    }

    /**
     * GET shows the registration form; POST makes the account from its fields.
     */
    private void register(HttpExchange exchange, String body) throws IOException {
        String page;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            String name = form.getOrDefault("name", "");
            String pass = form.getOrDefault("pass", "");
            if (name.isEmpty() || pass.isEmpty() || accounts.containsKey(name)) {
                page = "<p>The username is taken or a field is empty.</p>";
            } else {
                accounts.put(name, pass);
                page = "<p>Account created for " + name + ". You can now log in.</p>";
            }
        } else {
            page = "<form method=\"post\" action=\"/user/register\">"
                    + "<p>Username <input name=\"name\"></p><p>Password <input name=\"pass\" type=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"Create new account\"></p></form>";
        }
        send(exchange, 200, "text/html", "<html><body><h1>Create new account</h1>" + page + "</body></html>");
    }

    /**
     * Only a Cookie header that starts with "SESSobravik=" counts, and everything after the "=" is
     * taken as the id. A header that lists another cookie first therefore gives null here, and the
     * request is treated as logged out. A server that reads each cookie in the header, as the HTTP
     * cookie standard allows, would still find the session.
     */
    private static String sessionId(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.startsWith(SESSION_NAME + "=")) return null;
        return cookie.substring(SESSION_NAME.length() + 1);
    }

    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
