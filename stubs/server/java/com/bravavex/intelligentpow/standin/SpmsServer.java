/*
 * Each request is logged with its decoded path and body, then matched against the one-shot
 * answerNext overrides, and otherwise routed by method, first path part and part count to handlers
 * that read and change the in-memory maps under the server's lock; error() also sets the HTTP
 * status, while message() replies keep HTTP 200.
 */
package com.bravavex.intelligentpow.standin;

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
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SPMS cloud server that tool/HttpAPI addresses: a small HTTP server on 127.0.0.1
 * (a free port), state in memory, seeded from stubs/server/spms-seed.json on every construction.
 * It serves every HttpAPI path under /spms/app/ with the replies the app's callers read, computed
 * from the state and the request. The public methods let a test read and change that state.
 */
public class SpmsServer {

    private static final String PREFIX = "/spms/app/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** modsig value after "&": mode, temperature (2 digits), up-down, "0", wind, on/off */
    private static final Pattern MODSIG = Pattern.compile("(-?\\d)(0-1|-?\\d\\d)(-?\\d)0(-?\\d)(-?\\d)");

    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    /** mobile -> (mac -> isPrimary), in the order the user got them */
    private final Map<String, Map<String, Integer>> links = new LinkedHashMap<String, Map<String, Integer>>();
    private final List<JSONObject> gateways = new ArrayList<JSONObject>();
    /** mac -> readings {time ms, watts, minutes} */
    private final Map<String, List<long[]>> readings = new LinkedHashMap<String, List<long[]>>();
    private final List<String> requests = new ArrayList<String>();
    private final List<String> bodies = new ArrayList<String>();
    /** request start ("METHOD /spms/app/path") -> {HTTP code, raw body} it is answered with once */
    private final Map<String, String[]> answers = new LinkedHashMap<String, String[]>();
    private HttpServer http;
    private int nextUserCode = 20001;
    /** HTTP status of the reply being built (guarded by this) */
    private int httpCode;

    public SpmsServer() {
        this(seedFile());
    }

    public SpmsServer(File seed) {
        try {
            load(new JSONObject(new String(Files.readAllBytes(seed.toPath()), UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seed, e);
        }
    }

    /** stubs/server/spms-seed.json, looked up from the working directory and its parents. */
    public static File seedFile() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/server/spms-seed.json");
            if (f.isFile()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/spms-seed.json not found from " + System.getProperty("user.dir"));
    }

    private void load(JSONObject seed) throws JSONException, ParseException {
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            users.put(a.getJSONObject(i).getString("mobile"), a.getJSONObject(i));
        }
        a = seed.getJSONArray("devices");
        for (int i = 0; i < a.length(); i++) {
            devices.put(a.getJSONObject(i).getString("mac"), a.getJSONObject(i));
        }
        for (String key : new String[]{"owners", "shares"}) {
            JSONObject o = seed.optJSONObject(key);
            Iterator<String> it = o == null ? new ArrayList<String>().iterator() : o.keys();
            while (it.hasNext()) {
                String mobile = it.next();
                JSONArray macs = o.getJSONArray(mobile);
                for (int i = 0; i < macs.length(); i++) {
                    linksOf(mobile).put(macs.getString(i), key.equals("owners") ? 1 : 0);
                }
            }
        }
        a = seed.getJSONArray("gateways");
        for (int i = 0; i < a.length(); i++) {
            gateways.add(a.getJSONObject(i));
        }
        a = seed.getJSONArray("readings");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        for (int i = 0; i < a.length(); i++) {
            JSONObject block = a.getJSONObject(i);
            long from = sdf.parse(block.getString("from")).getTime();
            int minutes = block.getInt("everyMinutes");
            JSONObject watts = block.getJSONObject("watts");
            Iterator<String> it = watts.keys();
            while (it.hasNext()) {
                String mac = it.next();
                JSONArray w = watts.getJSONArray(mac);
                for (int j = 0; j < block.getInt("count"); j++) {
                    addReading(mac, from + j * minutes * 60000L, w.getInt(j % w.length()), minutes);
                }
            }
        }
    }

    public synchronized SpmsServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /** What the app's "httpaddress" preference must hold: 127.0.0.1:port. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- state, for tests

    /** A copy of the device's JSON (no isPrimary), or null when unknown. */
    public synchronized JSONObject device(String mac) {
        return devices.containsKey(mac) ? copy(devices.get(mac)) : null;
    }

    /** The macs the user has (owned and shared), in list order. */
    public synchronized List<String> macsOf(String mobile) {
        return new ArrayList<String>(linksOf(mobile).keySet());
    }

    /** 1 when the user owns the device, 0 when it is shared to the user, -1 when the user lacks it. */
    public synchronized int isPrimary(String mobile, String mac) {
        Integer p = linksOf(mobile).get(mac);
        return p == null ? -1 : p;
    }

    /** A copy of the user's record (with password), or null. */
    public synchronized JSONObject user(String mobile) {
        return users.containsKey(mobile) ? copy(users.get(mobile)) : null;
    }

    /** Marks a type 3 device paired, as pressing its remote at the socket would. */
    /** The device is shared to that user, as its owner's share request does. */
    public synchronized void shareTo(String mac, String mobile) {
        linksOf(mobile).put(mac, 0);
    }

    public synchronized void markPaired(String mac) {
        setField(mac, "isPaired", 1);
    }

    /** Sets one field of a device (e.g. "operStatus", "onOff", "updateTime"); null removes it. */
    public synchronized void setField(String mac, String key, Object value) {
        JSONObject d = devices.get(mac);
        if (d == null) {
            throw new IllegalArgumentException("no device " + mac);
        }
        if (value == null) {
            d.remove(key);
        } else {
            put(d, key, value);
        }
    }

    /** Removes the device from the server and from every user. */
    public synchronized void removeDevice(String mac) {
        devices.remove(mac);
        for (Map<String, Integer> l : links.values()) {
            l.remove(mac);
        }
    }

    /** The 12-character MAC of the first gateway known by one, as the LAN gateway answers. */
    public synchronized String gatewayMac() {
        for (JSONObject g : gateways) {
            if (g.has("mac")) {
                return g.optString("mac");
            }
        }
        return null;
    }

    /** The 15-character SN of the first gateway known by one, as its QR code reads. */
    public synchronized String gatewaySn() {
        for (JSONObject g : gateways) {
            if (g.has("sn")) {
                return g.optString("sn");
            }
        }
        return null;
    }

    /** The macs still waiting on the gateway with this MAC or SN. */
    public synchronized List<String> waitingOn(String gatewayId) {
        List<String> macs = new ArrayList<String>();
        JSONObject g = gateway(gatewayId);
        JSONArray w = g == null ? new JSONArray() : g.optJSONArray("waiting");
        for (int i = 0; w != null && i < w.length(); i++) {
            macs.add(w.optJSONObject(i).optString("mac"));
        }
        return macs;
    }

    /** Adds a power reading: the device's average power over the minutes from timeMs. */
    public synchronized void addReading(String mac, long timeMs, int watts, int minutes) {
        if (!readings.containsKey(mac)) {
            readings.put(mac, new ArrayList<long[]>());
        }
        readings.get(mac).add(new long[]{timeMs, watts, minutes});
    }

    /** The reply POST acs/curve/ gives for these macs, type (1 power, 2 energy) and style (2..4). */
    public synchronized JSONObject curve(List<String> macs, int type, int style) {
        JSONObject data = new JSONObject();
        for (String mac : macs) {
            TreeMap<Long, Long> points = new TreeMap<Long, Long>();
            List<long[]> list = readings.containsKey(mac) ? readings.get(mac) : new ArrayList<long[]>();
            for (long[] r : list) {
                if (type == 1) {
                    points.put(r[0], r[1]);
                } else {
                    long key = bucket(r[0], style);
                    long sum = points.containsKey(key) ? points.get(key) : 0;
                    points.put(key, sum + r[1] * r[2]);
                }
            }
            JSONArray series = new JSONArray();
            for (Map.Entry<Long, Long> e : points.entrySet()) {
                long value = type == 1 ? e.getValue() : Math.round(e.getValue() / 60.0);
                series.put(new JSONArray(Arrays.asList(e.getKey(), value)));
            }
            put(data, mac, series);
        }
        JSONObject reply = new JSONObject();
        put(reply, "data", data);
        return reply;
    }

    /** Every request received so far, as "METHOD /spms/app/path" with the path decoded. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The body of request number i of requests() ("" when it had none). */
    public synchronized String body(int i) {
        return bodies.get(i);
    }

    /**
     * A test's failing server: the next request that starts with what ("METHOD /spms/app/path",
     * path decoded) gets this HTTP code and raw body (e.g. an HTML error page) instead of its
     * reply, and changes nothing.
     */
    public synchronized void answerNext(String what, int code, String body) {
        answers.put(what, new String[]{String.valueOf(code), body});
    }

    public synchronized void clearRequests() {
        requests.clear();
        bodies.clear();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        String path = decode(raw);
        String body = new String(readAll(ex.getRequestBody()), UTF8);
        int code;
        Object reply = null;
        synchronized (this) {
            requests.add(method + " " + path);
            bodies.add(body);
            httpCode = 200;
            for (String what : answers.keySet()) {
                if ((method + " " + path).startsWith(what)) {
                    httpCode = Integer.parseInt(answers.get(what)[0]);
                    reply = answers.remove(what)[1];
                    break;
                }
            }
            // a path's parts are decoded one by one, so an encoded "/" stays inside its part
            String[] parts = raw.substring(PREFIX.length()).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = decode(parts[i]);
            }
            try {
                reply = reply != null ? reply : route(method, parts, body);
            } catch (Exception e) {
                reply = null;
            }
            if (reply == null) {
                reply = error(404, "请求无效.");
            }
            code = httpCode;
        }
        byte[] out = reply.toString().getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Returns the reply, or null for a path no HttpAPI call makes. */
    private JSONObject route(String method, String[] p, String body) throws JSONException {
        String m = method + " " + p[0] + "/" + p.length;
        if (m.equals("POST users/2") && p[1].equals("opennetwork")) {
            return openNetwork(new JSONObject(body));
        }
        if (m.equals("POST users/4") && p[2].equals("password")) {
            return login(p[1], p[3]);
        }
        if (m.equals("POST users/1")) {
            return setPassword(new JSONObject(body));
        }
        if (m.equals("PUT users/4") && Arrays.asList("nickname", "sex", "birthday", "email").contains(p[2])) {
            JSONObject u = users.get(p[1]);
            if (u == null) {
                return error(404, "用户不存在.");
            }
            put(u, p[2], p[3]);
            return message(200, "成功.");
        }
        if (m.equals("GET users/3") && p[2].equals("devices")) {
            return listDevices(p[1]);
        }
        if (m.equals("GET users/5") && p[2].equals("devices") && (p[4].equals("share") || p[4].equals("primary"))) {
            return userDevices(p[3], p[4].equals("primary") ? 1 : 0);
        }
        if (m.equals("GET devices/4") && p[2].equals("type")) {
            JSONObject reply = new JSONObject();
            JSONArray list = new JSONArray();
            JSONObject d = devices.get(p[1]);
            if (d != null && String.valueOf(d.optInt("type")).equals(p[3]) && !usersOf(p[1]).isEmpty()) {
                list.put(copy(d));
            }
            put(reply, "devices", list);
            return reply;
        }
        if (m.equals("PUT devices/6") && p[4].equals("type") && Arrays.asList("name", "tag", "onOff").contains(p[2])) {
            JSONObject d = devices.get(p[1]);
            if (d == null) {
                return error(404, "设备不存在.");
            }
            put(d, p[2], p[2].equals("onOff") ? (Object) Integer.parseInt(p[3]) : p[3]);
            return message(200, "成功.");
        }
        if (m.equals("DELETE devices/4") && p[2].equals("users")) {
            return unlink(p[3], p[1]);
        }
        if (m.equals("POST devices/6") && p[2].equals("owner") && p[4].equals("users")) {
            return share(p[3], p[1], p[5]);
        }
        if (m.equals("PUT acs/4") && Arrays.asList("mode", "acTemp", "speed", "modsig").contains(p[2])) {
            return acs(p[1], p[2], p[3]);
        }
        if (m.equals("POST acs/2") && p[1].equals("curve")) {
            JSONObject req = new JSONObject(body);
            Object ids = req.get("deviceId");
            JSONArray macs = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray(ids.toString());
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < macs.length(); i++) {
                list.add(macs.getString(i));
            }
            return curve(list, req.optInt("type", 1), req.optInt("style", 1));
        }
        return null;
    }

    private JSONObject login(String mobile, String password) {
        JSONObject u = users.get(mobile);
        if (u == null || !u.optString("password").equals(password)) {
            return message(401, "用户名或密码错误.");
        }
        JSONObject user = copy(u);
        user.remove("password");
        JSONObject reply = message(201, "登录成功.");
        put(reply, "user", user);
        return reply;
    }

    /** POST users/ {"user":{"mobile","password"}}: registers the mobile or sets its new password. */
    private JSONObject setPassword(JSONObject req) throws JSONException {
        Object o = req.get("user");
        JSONObject in = o instanceof JSONObject ? (JSONObject) o : new JSONObject(o.toString());
        String mobile = in.getString("mobile");
        JSONObject u = users.get(mobile);
        if (u == null) {
            u = new JSONObject();
            put(u, "mobile", mobile);
            put(u, "userCode", String.valueOf(nextUserCode++));
            users.put(mobile, u);
        }
        put(u, "password", in.getString("password"));
        return message(201, "成功.");
    }

    private JSONObject listDevices(String mobile) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : linksOf(mobile).entrySet()) {
            if (devices.containsKey(e.getKey())) {
                JSONObject d = copy(devices.get(e.getKey()));
                put(d, "isPrimary", e.getValue());
                list.put(d);
            }
        }
        JSONObject reply = new JSONObject();
        put(reply, "devices", list);
        return reply;
    }

    /** {"userDevices":[{"mobile","nickname"?},...]}: the owner (primary 1) or the sharers (0). */
    private JSONObject userDevices(String mac, int primary) {
        JSONArray list = new JSONArray();
        for (String mobile : usersOf(mac)) {
            if (links.get(mobile).get(mac) == primary) {
                JSONObject u = new JSONObject();
                put(u, "mobile", mobile);
                if (users.containsKey(mobile) && users.get(mobile).has("nickname")) {
                    put(u, "nickname", users.get(mobile).optString("nickname"));
                }
                list.put(u);
            }
        }
        JSONObject reply = new JSONObject();
        put(reply, "userDevices", list);
        return reply;
    }

    /** The user no longer has the device; when the owner leaves, the shares go with it. */
    private JSONObject unlink(String mobile, String mac) {
        Integer p = linksOf(mobile).remove(mac);
        if (p == null) {
            return error(404, "用户没有该设备.");
        }
        if (p == 1) {
            for (Map<String, Integer> l : links.values()) {
                l.remove(mac);
            }
        }
        return message(200, "成功.");
    }

    private JSONObject share(String owner, String mac, String mobile) {
        if (isPrimary(owner, mac) != 1) {
            return message(403, "您不是该设备的主人.");
        }
        if (!users.containsKey(mobile)) {
            return message(404, "该用户不存在.");
        }
        if (linksOf(mobile).containsKey(mac)) {
            return message(409, "该用户已拥有此设备.");
        }
        linksOf(mobile).put(mac, 0);
        return message(200, "成功.");
    }

    private JSONObject acs(String mac, String what, String value) {
        JSONObject d = devices.get(mac);
        if (d == null) {
            return error(404, "设备不存在.");
        }
        if (!what.equals("modsig")) {
            put(d, what, Integer.parseInt(value));
            return message(200, "成功.");
        }
        // {rcuId}&{mode}{temp, 2 digits}{updown}0{wind}{onoff}; unset (-1) values are not stored
        Matcher mm = MODSIG.matcher(value.substring(value.indexOf('&') + 1));
        if (!mm.matches()) {
            return error(400, "指令无效.");
        }
        String[] keys = {"mode", "acTemp", "upDownSwing", "speed", "onOff"};
        for (int i = 0; i < keys.length; i++) {
            int v = mm.group(i + 1).equals("0-1") ? -1 : Integer.parseInt(mm.group(i + 1));
            if (v >= 0) {
                put(d, keys[i], v);
            }
        }
        return message(200, "成功.");
    }

    /** {"userId","gwId","type"}: the devices waiting on the gateways in gwId join that user, tag "new". */
    private JSONObject openNetwork(JSONObject req) throws JSONException {
        String mobile = null;
        for (JSONObject u : users.values()) {
            if (u.optString("userCode").equals(req.optString("userId"))) {
                mobile = u.getString("mobile");
            }
        }
        if (mobile == null) {
            return message(404, "用户不存在.");
        }
        int count = 0;
        for (String id : req.optString("gwId").split("_")) {
            JSONObject g = gateway(id);
            JSONArray waiting = g == null ? null : g.optJSONArray("waiting");
            for (int i = 0; waiting != null && i < waiting.length(); i++) {
                JSONObject d = waiting.getJSONObject(i);
                put(d, "tag", "new");
                devices.put(d.getString("mac"), d);
                linksOf(mobile).put(d.getString("mac"), 1);
                count++;
            }
            if (g != null) {
                put(g, "waiting", new JSONArray());
            }
        }
        JSONObject reply = message(200, count == 0 ? "没有等待入网的设备." : "成功.");
        put(reply, "count", count);
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Integer> linksOf(String mobile) {
        if (!links.containsKey(mobile)) {
            links.put(mobile, new LinkedHashMap<String, Integer>());
        }
        return links.get(mobile);
    }

    private List<String> usersOf(String mac) {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, Map<String, Integer>> e : links.entrySet()) {
            if (e.getValue().containsKey(mac)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    private JSONObject gateway(String id) {
        for (JSONObject g : gateways) {
            if (id.equalsIgnoreCase(g.optString("mac")) || id.equalsIgnoreCase(g.optString("sn"))) {
                return g;
            }
        }
        return null;
    }

    /** Start of the hour (style 2), day (3) or month (4) holding the time, in local time. */
    private static long bucket(long time, int style) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        if (style >= 3) {
            c.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (style >= 4) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /** A reply refused at the HTTP level: the app's onFailure runs. */
    private JSONObject error(int code, String description) {
        httpCode = code;
        return message(code, description);
    }

    /** {"status","description"}, sent with HTTP 200: the app's onSuccess reads it. */
    private static JSONObject message(int status, String description) {
        JSONObject o = new JSONObject();
        put(o, "status", status);
        put(o, "description", description);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decodes a raw path as UTF-8 (raw non-ASCII bytes are taken as UTF-8 too). */
    private static String decode(String raw) {
        byte[] in = raw.getBytes(LATIN1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, LATIN1), 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
