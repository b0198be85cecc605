// Stand-in for the app's PocketBase-style REST backend (Api.BASE): the record collections under
// /api/collections/{name}/records, POST /api/beleg/link and POST /api/mk/send. Every request
// carries the licence PIN as query parameter "pin"; it selects the licence record with that pin,
// and a request sees only that licence record and the records whose "license" field is its id.
// As a licence server it always refuses: a licence record is never reported active, so a PIN
// login (AppState.login / Api.checkLicense) is turned down. Data lives in memory, seeded from JSON.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend implements AutoCloseable {
    public static final List<String> COLLECTIONS =
        List.of("licenses", "menu", "waiters", "orders", "accounts", "specialbons");

    private final Map<String, LinkedHashMap<String, JSONObject>> data = new HashMap<>();
    /** Musigkassa bookings, one per licence and period (von|bis). */
    private final LinkedHashMap<String, JSONObject> mkBookings = new LinkedHashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool;
    private long lastStamp;

    /** Starts serving on 127.0.0.1:port (0 = any free port), seeded from seedJson. */
    public Backend(int port, String seedJson) throws IOException {
        for (String c : COLLECTIONS) data.put(c, new LinkedHashMap<>());
        try {
            JSONObject seed = new JSONObject(seedJson);
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String c = it.next();
                if (!data.containsKey(c)) throw new IllegalArgumentException("unknown collection in seed: " + c);
                JSONArray a = seed.getJSONArray(c);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject r = copy(a.getJSONObject(i));
                    if (r.optString("id").isEmpty()) r.put("id", newId());
                    String now = stamp();
                    if (r.optString("created").isEmpty()) r.put("created", now);
                    if (r.optString("updated").isEmpty()) r.put("updated", now);
                    data.get(c).put(r.getString("id"), r);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port, Path seedFile) throws IOException {
        return new Backend(port, Files.readString(seedFile, StandardCharsets.UTF_8));
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    @Override public void close() { server.stop(0); pool.shutdownNow(); }

    /** The stored record as it is (isActive of a licence included), or null. */
    public synchronized JSONObject record(String collection, String id) {
        JSONObject r = data.get(collection).get(id);
        return r == null ? null : copy(r);
    }

    /** All stored records of a collection, in insertion order. */
    public synchronized List<JSONObject> records(String collection) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : data.get(collection).values()) out.add(copy(r));
        return out;
    }

    /** The Musigkassa bookings received through /api/mk/send. */
    public synchronized List<JSONObject> mkBookings() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : mkBookings.values()) out.add(copy(r));
        return out;
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // ── HTTP ─────────────────────────────────────────────────────

    private static final class Reply {
        final int code; final String body;
        Reply(int code, String body) { this.code = code; this.body = body; }
    }

    private static Reply ok(JSONObject o) { return new Reply(200, o.toString()); }

    /** PocketBase's error shape. */
    private static Reply error(int code, String message) throws JSONException {
        return new Reply(code, new JSONObject().put("code", code).put("message", message)
            .put("data", new JSONObject()).toString());
    }

    private static Reply notFound() throws JSONException { return error(404, "The requested resource wasn't found."); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()), body);
        } catch (JSONException | RuntimeException e) {
            r = new Reply(500, "{\"code\":500,\"message\":\"Something went wrong while processing your request.\",\"data\":{}}");
        }
        OutputStream os = ex.getResponseBody();
        if (r.code == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.code, b.length);
            os.write(b);
        }
        os.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, String body) throws JSONException {
        JSONObject lic = licenceFor(q.get("pin"));
        if (path.equals("/api/beleg/link") && method.equals("POST")) return belegLink(lic, body);
        if (path.equals("/api/mk/send") && method.equals("POST")) return mkSend(lic, body);
        String[] p = path.split("/");
        // "", "api", "collections", name, "records"[, id]
        if (p.length < 5 || p.length > 6 || !p[1].equals("api") || !p[2].equals("collections") || !p[4].equals("records"))
            return notFound();
        String coll = p[3];
        if (!data.containsKey(coll)) return error(404, "Missing collection context.");
        String id = p.length == 6 ? p[5] : null;
        switch (method + (id == null ? " list" : " one")) {
            case "GET list": return list(coll, lic, q);
            case "POST list": return create(coll, lic, body);
            case "GET one": {
                JSONObject rec = visible(coll, lic, id);
                return rec == null ? notFound() : ok(out(coll, rec));
            }
            case "PATCH one": return patch(coll, lic, id, body);
            case "DELETE one": {
                if (coll.equals("licenses")) return error(403, "Only superusers can perform this action.");
                if (visible(coll, lic, id) == null) return notFound();
                data.get(coll).remove(id);
                return new Reply(204, "");
            }
            default: return error(405, "Method Not Allowed.");
        }
    }

    private JSONObject licenceFor(String pin) {
        if (pin == null || pin.isEmpty()) return null;
        for (JSONObject l : data.get("licenses").values()) if (pin.equals(l.optString("pin"))) return l;
        return null;
    }

    private static boolean inScope(String coll, JSONObject lic, JSONObject rec) {
        if (lic == null) return false;
        return coll.equals("licenses") ? rec == lic : lic.optString("id").equals(rec.optString("license"));
    }

    private JSONObject visible(String coll, JSONObject lic, String id) {
        JSONObject rec = data.get(coll).get(id);
        return rec != null && inScope(coll, lic, rec) ? rec : null;
    }

    /** The record as answered: a licence is never reported active. */
    private static JSONObject out(String coll, JSONObject rec) throws JSONException {
        JSONObject o = new JSONObject(rec.toString()).put("collectionName", coll);
        if (coll.equals("licenses")) o.put("isActive", false);
        return o;
    }

    /** Request body as object; "" counts as {} (the app sends an empty body on a bare POST). */
    private static JSONObject parseBody(String body) {
        if (body.isBlank()) return new JSONObject();
        // Only a JSON body is read. A form-encoded or multipart body, which PocketBase also
        // accepts, fails to parse here and is answered 400 as bad JSON.
        try { return new JSONObject(body); } catch (JSONException e) { return null; }
    }

    private static Reply badJson() throws JSONException { return error(400, "Failed to load the submitted data due to invalid formatting."); }

    private Reply list(String coll, JSONObject lic, Map<String, String> q) throws JSONException {
        Predicate<JSONObject> filter;
        Comparator<JSONObject> sort;
        int page, perPage;
        try {
            String f = q.getOrDefault("filter", "");
            // A filter naming a field that the records lack is not refused here: the missing value
            // compares as the zero value of the other side, so "foo = ''" matches every record.
            // PocketBase instead answers 400 for an unknown field, and the same applies to the
            // sort fields parsed on the next line.
            filter = f.isBlank() ? r -> true : new Filter(f).parse();
            sort = sorter(q.getOrDefault("sort", ""));
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            // perPage has no upper bound here, so one page can return every record, whereas
            // PocketBase limits how many items a single page may hold.
            perPage = Math.max(1, Integer.parseInt(q.getOrDefault("perPage", "30")));
        } catch (IllegalArgumentException e) {
            return error(400, "Something went wrong while processing your request. Invalid filter or sort parameters.");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : data.get(coll).values()) if (inScope(coll, lic, r) && filter.test(r)) hits.add(r);
        if (sort != null) hits.sort(sort);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(hits.size(), page * perPage); i++) items.put(out(coll, hits.get(i)));
        return ok(new JSONObject().put("page", page).put("perPage", perPage)
            .put("totalPages", (hits.size() + perPage - 1) / perPage).put("totalItems", hits.size())
            .put("items", items));
    }

    private Reply create(String coll, JSONObject lic, String body) throws JSONException {
        if (coll.equals("licenses")) return error(403, "Only superusers can perform this action.");
        JSONObject r = parseBody(body);
        if (r == null) return badJson();
        // The record must belong to the PIN's licence; a missing "license" is filled in from it.
        String given = r.optString("license");
        if (lic == null || !given.isEmpty() && !given.equals(lic.getString("id")))
            return error(400, "Failed to create record.");
        r.put("license", lic.getString("id"));
        String id = r.optString("id");
        // A client-given id is taken as it stands, whatever its length or characters; PocketBase
        // checks a custom id against the collection's id pattern (15 lowercase letters or digits
        // by default).
        if (id.isEmpty()) id = newId();
        if (data.get(coll).containsKey(id))
            return new Reply(400, new JSONObject().put("code", 400).put("message", "Failed to create record.")
                .put("data", new JSONObject().put("id", new JSONObject().put("code", "validation_invalid_value")
                    .put("message", "The record id is invalid or already exists."))).toString());
        String now = stamp();
        r.put("id", id).put("created", now).put("updated", now);
        r.remove("collectionName");
        // No collection schema is kept, so every field of the body is stored as sent; PocketBase
        // drops fields the collection does not define and checks field types and required fields,
        // none of which happens here.
        data.get(coll).put(id, r);
        if (coll.equals("orders")) bumpSold(lic, r.optJSONArray("items"));
        return ok(out(coll, r));
    }

    /** A new order adds each item's quantity to its article's soldCount (not storno or deposit lines). */
    private void bumpSold(JSONObject lic, JSONArray items) throws JSONException {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String mid = it.optString("menuItemId");
            int q = it.optInt("quantity");
            boolean dep = mid.equals("deposit_surcharge") || mid.equals("deposit_return");
            if (q <= 0 || dep || it.optBoolean("isStorno", false) || mid.startsWith("storno_")) continue;
            JSONObject m = visible("menu", lic, mid);
            if (m != null) m.put("soldCount", m.optInt("soldCount") + q).put("updated", stamp());
        }
    }

    private Reply patch(String coll, JSONObject lic, String id, String body) throws JSONException {
        JSONObject rec = visible(coll, lic, id);
        if (rec == null) return notFound();
        JSONObject b = parseBody(body);
        if (b == null) return badJson();
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            // Patching likewise stores any key except the four listed, new fields included, with
            // no type check against a schema as PocketBase would make.
            if (!List.of("id", "created", "updated", "collectionName").contains(k)) rec.put(k, b.get(k));
        }
        rec.put("updated", stamp());
        return ok(out(coll, rec));
    }

    /** {orderId[, split]} -> {url} of the receipt page; 404 while the order (or that part) is unknown. */
    private Reply belegLink(JSONObject lic, String body) throws JSONException {
        JSONObject b = parseBody(body);
        if (b == null) return badJson();
        String orderId = b.optString("orderId");
        if (orderId.isEmpty()) return error(400, "orderId fehlt.");
        JSONObject order = visible("orders", lic, orderId);
        if (order == null) return notFound();
        String url = baseUrl() + "/beleg/" + orderId;
        if (b.has("split")) {
            int k = b.optInt("split", -1);
            JSONArray splits = order.optJSONArray("splits");
            if (splits == null || k < 0 || k >= splits.length()) return notFound();
            url += "/" + k;
        }
        return ok(new JSONObject().put("url", url));
    }

    /** Books the cash total of a period to the licence's Musigkassa account; a repeat of the period updates it. */
    private Reply mkSend(JSONObject lic, String body) throws JSONException {
        if (lic == null) return error(403, "Ungültiger PIN.");
        JSONObject b = parseBody(body);
        if (b == null) return badJson();
        String von = b.optString("von"), bis = b.optString("bis");
        if (von.isEmpty() || bis.isEmpty() || !(b.opt("betrag") instanceof Number))
            return error(400, "von, bis und betrag sind nötig.");
        if (!lic.optBoolean("mkEnabled", false)) return error(400, "Die Musigkassa-Schnittstelle ist nicht aktiviert.");
        String key = lic.getString("id") + "|" + von + "|" + bis;
        JSONObject prev = mkBookings.get(key);
        String now = stamp(), konto = lic.optString("mkKonto", "");
        JSONObject booking = new JSONObject().put("license", lic.getString("id")).put("von", von).put("bis", bis)
            .put("betrag", b.getDouble("betrag")).put("text", b.optString("text")).put("bemerkung", b.optString("bemerkung"))
            .put("konto", konto).put("created", prev == null ? now : prev.getString("created")).put("updated", now);
        mkBookings.put(key, booking);
        return ok(new JSONObject().put("updated", prev != null).put("betrag", b.getDouble("betrag"))
            .put("konto", konto).put("von", von).put("bis", bis));
    }

    // ── ids and timestamps ───────────────────────────────────────

    private String newId() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 15; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
            String id = sb.toString();
            boolean taken = false;
            for (Map<String, JSONObject> c : data.values()) taken |= c.containsKey(id);
            if (!taken) return id;
        }
    }

    /** PocketBase's "yyyy-MM-dd HH:mm:ss.SSSZ" in UTC; strictly increasing so "created" orders records. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastStamp));
    }

    // ── filter and sort ──────────────────────────────────────────

    /** JSON null and a missing field are null; a null compares as the zero value of the other side. */
    private static Object norm(Object v) { return v == JSONObject.NULL ? null : v; }

    private static Object zeroOf(Object v) {
        if (v instanceof String) return "";
        if (v instanceof Number) return 0;
        if (v instanceof Boolean) return false;
        return null;
    }

    private static int compare(Object a, Object b) {
        a = norm(a); b = norm(b);
        if (a == null && b == null) return 0;
        if (a == null) a = zeroOf(b);
        if (b == null) b = zeroOf(a);
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return a.toString().compareTo(b.toString());
    }

    /** "-timestamp,name": fields joined by commas, "-" for descending; null for no sort. */
    private static Comparator<JSONObject> sorter(String spec) {
        Comparator<JSONObject> c = null;
        for (String part : spec.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) continue;
            boolean desc = f.startsWith("-");
            String field = f.replaceFirst("^[-+]", "");
            if (!field.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("sort: " + f);
            Comparator<JSONObject> one = (x, y) -> compare(x.opt(field), y.opt(field));
            if (desc) one = one.reversed();
            c = c == null ? one : c.thenComparing(one);
        }
        return c;
    }

    /**
     * PocketBase filter subset as the app sends it: comparisons (= != > >= < <=) between fields
     * and literals ('…' or "…" strings with backslash escapes, numbers, true, false, null),
     * joined by && and ||, grouped by parentheses.
     */
    private static final class Filter {
        private final String s;
        private int i;

        Filter(String s) { this.s = s; }

        Predicate<JSONObject> parse() {
            Predicate<JSONObject> p = or();
            skip();
            if (i < s.length()) throw new IllegalArgumentException("filter: unexpected " + s.substring(i));
            return p;
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(String t) {
            skip();
            if (s.startsWith(t, i)) { i += t.length(); return true; }
            return false;
        }

        private Predicate<JSONObject> or() {
            Predicate<JSONObject> p = and();
            while (eat("||")) p = p.or(and());
            return p;
        }

        private Predicate<JSONObject> and() {
            Predicate<JSONObject> p = primary();
            while (eat("&&")) p = p.and(primary());
            return p;
        }

        private Predicate<JSONObject> primary() {
            if (eat("(")) {
                Predicate<JSONObject> p = or();
                if (!eat(")")) throw new IllegalArgumentException("filter: missing )");
                return p;
            }
            java.util.function.Function<JSONObject, Object> left = operand();
            String op = null;
            for (String o : new String[] {"!=", ">=", "<=", "=", ">", "<"}) if (eat(o)) { op = o; break; }
            if (op == null) throw new IllegalArgumentException("filter: operator expected at " + i);
            java.util.function.Function<JSONObject, Object> right = operand();
            String fop = op;
            return r -> {
                int c = compare(left.apply(r), right.apply(r));
                switch (fop) {
                    case "=": return c == 0;
                    case "!=": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c <= 0;
                }
            };
        }

        private java.util.function.Function<JSONObject, Object> operand() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("filter: operand expected");
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                    sb.append(s.charAt(i++));
                }
                if (i >= s.length()) throw new IllegalArgumentException("filter: unterminated string");
                i++;
                String v = sb.toString();
                return r -> v;
            }
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.-".indexOf(s.charAt(i)) >= 0)) i++;
            String w = s.substring(start, i);
            if (w.isEmpty()) throw new IllegalArgumentException("filter: operand expected at " + start);
            if (w.equals("true") || w.equals("false")) { Boolean v = Boolean.valueOf(w); return r -> v; }
            if (w.equals("null")) return r -> null;
            if (w.matches("-?\\d+(\\.\\d+)?")) { Double v = Double.valueOf(w); return r -> v; }
            if (!w.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("filter: bad operand " + w);
            return r -> r.opt(w);
        }
    }

    /** java stubs.Backend seed.json [port] */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: stubs.Backend seed.json [port]"); System.exit(2); }
        Backend b = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, Path.of(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(b::close));
        System.out.println("Backend: " + b.baseUrl());
    }
}
