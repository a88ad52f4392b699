// Stands in for the reseller's server, which is not available here: it answers the app's API from stubs/server/data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on loopback that answers the reseller API (POST forms to /api/v2/&lt;name&gt;)
 * from a data file, and keeps the state that orders, cancellations and complaints change
 * (balance, transactions) while it runs. Other paths are not found.
 */
public final class ResellerServer {

    /** Requests of `get` whose answer is the data file's entry of the same name as `results`. */
    private static final Set<String> PLAIN_REQUESTS = new HashSet<>(Arrays.asList(
            "config", "navigation_menu", "payments", "payment_group", "popup", "top_menu",
            "products", "other_menu", "main_page", "validators"));

    private static final Pattern NUMBERED = Pattern.compile("requests\\[(\\d+)\\]");
    private static final Pattern KEYED = Pattern.compile("requests\\[(\\w+)\\]\\[(\\w+)\\]");

    private final HttpServer server;
    private final JSONObject data;
    private final JSONObject account;
    private final JSONArray transactions;
    private long balance;
    private int nextId = 1;
    /** Holds the answers back while a caller lets the screen draw first, as a slow network would. */
    private final java.util.concurrent.locks.ReentrantReadWriteLock gate = new java.util.concurrent.locks.ReentrantReadWriteLock();

    private ResellerServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        this.account = data.getJSONObject("account");
        this.balance = account.getLong("balance");
        this.transactions = new JSONArray(data.optJSONArray("transactions") != null
                ? data.getJSONArray("transactions").toString() : "[]");
        for (int i = 0; i < transactions.length(); i++) {
            nextId = Math.max(nextId, transactions.getJSONObject(i).getInt("id") + 1);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Loads the data file and starts serving on a free loopback port.
     */
    public static ResellerServer start(Path dataFile) throws IOException, JSONException {
        ResellerServer stub = new ResellerServer(new JSONObject(Files.readString(dataFile)));
        stub.server.start();
        return stub;
    }

    /** The base URL, "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds every answer until release(). */
    public void hold() {
        gate.writeLock().lock();
    }

    public void release() {
        gate.writeLock().unlock();
    }

    /** The stub account, with its sign-in values: username, password, account_id, auth_token. */
    public JSONObject account() {
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        gate.readLock().lock();
        gate.readLock().unlock();
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/v2/")) {
                send(exchange, 404, "text/plain", "Tidak ditemukan: " + path);
                return;
            }
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            JSONObject reply;
            synchronized (this) {
                reply = call(path.substring("/api/v2/".length()), form);
            }
            send(exchange, 200, "application/json", reply.toString());
        } catch (Exception e) {
            send(exchange, 500, "application/json",
                    "{\"success\":false,\"message\":" + JSONObject.quote("Kesalahan server: " + e.getMessage()) + "}");
        }
    }

    private JSONObject call(String name, Map<String, String> form) throws JSONException {
        if (!account.getString("account_id").equals(form.get("account_id"))
                || !account.getString("auth_token").equals(form.get("auth_token"))) {
            return refusal("Sesi tidak valid, silakan masuk kembali.");
        }
        switch (name) {
            case "get":
                return get(form);
            case "order":
                return order(value(form, "voucher_id"), value(form, "phone"), value(form, "customer_id"));
            case "cancel":
                return cancel(value(form, "id"));
            case "complaint":
                return complaint(value(form, "id"), value(form, "message"));
            default:
                return refusal("Permintaan tidak dikenal: " + name);
        }
    }

    /**
     * Answers every request named in the form: `requests[N]=name` (in order of N) and keyed
     * forms like `requests[vouchers][product]=PULSA`.
     */
    private JSONObject get(Map<String, String> form) throws JSONException {
        TreeMap<Integer, String> numbered = new TreeMap<>();
        Map<String, Map<String, String>> keyed = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            Matcher m = NUMBERED.matcher(entry.getKey());
            if (m.matches()) {
                numbered.put(Integer.parseInt(m.group(1)), entry.getValue().trim());
                continue;
            }
            m = KEYED.matcher(entry.getKey());
            if (m.matches()) {
                keyed.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(m.group(2), entry.getValue());
            }
        }
        Map<String, Map<String, String>> requests = new LinkedHashMap<>();
        for (String name : numbered.values()) {
            requests.put(name, new LinkedHashMap<>());
        }
        requests.putAll(keyed);
        if (requests.isEmpty()) {
            return refusal("Tidak ada permintaan.");
        }
        JSONObject reply = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : requests.entrySet()) {
            reply.put(request.getKey(), answer(request.getKey(), request.getValue()));
        }
        // The product list carries the other menu along, as the home screen reads it from there.
        if (requests.containsKey("products") && !reply.has("other_menu") && data.has("other_menu")) {
            reply.put("other_menu", answer("other_menu", new LinkedHashMap<>()));
        }
        return reply;
    }

    private JSONObject answer(String name, Map<String, String> params) throws JSONException {
        JSONObject ok = new JSONObject().put("success", true);
        switch (name) {
            case "account":
                return ok.put("results", new JSONObject()
                        .put("name", account.getString("name"))
                        .put("email", account.getString("email"))
                        .put("phone", account.getString("phone"))
                        .put("balance", balance)
                        .put("balance_str", rupiah(balance)));
            case "balance":
                return ok.put("results", new JSONObject().put("balance", balance).put("balance_str", rupiah(balance)));
            case "unread_notification_count":
                return ok.put("result", data.optInt("unread_notification_count", 0));
            case "privacy_policy":
            case "tos":
                return data.has(name) ? ok.put("content", data.getString(name)) : refusal("Halaman belum tersedia.");
            case "vouchers_by_id": {
                JSONArray results = new JSONArray();
                for (String id : value(params, "id").split(",")) {
                    JSONObject voucher = id.trim().isEmpty() ? null : findVoucher(id.trim());
                    if (voucher != null) {
                        results.put(voucher);
                    }
                }
                return ok.put("results", results);
            }
            case "vouchers": {
                String product = value(params, "product");
                if (findProduct(product) == null) {
                    return refusal("Produk tidak ditemukan: " + product);
                }
                JSONArray vouchers = data.getJSONArray("vouchers");
                JSONArray results = new JSONArray();
                for (int i = 0; i < vouchers.length(); i++) {
                    if (vouchers.getJSONObject(i).getString("product").equals(product)) {
                        results.put(vouchers.getJSONObject(i));
                    }
                }
                return ok.put("results", results);
            }
            case "transaction": {
                JSONObject transaction = findTransaction(value(params, "id"));
                return transaction == null ? refusal("Transaksi tidak ditemukan.") : ok.put("results", transaction);
            }
            default:
                if (PLAIN_REQUESTS.contains(name) && data.has(name)) {
                    return ok.put("results", data.get(name));
                }
                return refusal(PLAIN_REQUESTS.contains(name) ? "Tidak ada data." : "Permintaan tidak dikenal: " + name);
        }
    }

    /** Takes the voucher's price from the balance and records a pending transaction. */
    private JSONObject order(String voucherId, String phone, String customerId) throws JSONException {
        JSONObject voucher = findVoucher(voucherId);
        if (voucher == null) {
            return refusal("Voucher tidak ditemukan.");
        }
        JSONObject product = findProduct(voucher.getString("product"));
        if (product == null) {
            return refusal("Produk tidak ditemukan: " + voucher.getString("product"));
        }
        if (product.optBoolean("phone_required", false) && phone.trim().isEmpty()) {
            return refusal(product.optString("phone_label", "Nomor HP") + " wajib diisi.");
        }
        String customerIdLabel = product.isNull("customer_id_label") ? "" : product.optString("customer_id_label", "");
        if (!customerIdLabel.isEmpty() && customerId.trim().isEmpty()) {
            return refusal(customerIdLabel + " wajib diisi.");
        }
        long price = voucher.getLong("price");
        if (price > balance) {
            return refusal("Saldo tidak cukup. Saldo Anda " + rupiah(balance) + ", harga " + rupiah(price) + ".");
        }
        balance -= price;
        JSONObject transaction = new JSONObject()
                .put("id", nextId++)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("status", "pending")
                .put("product", product.getString("code"))
                .put("voucher", new JSONObject(voucher.toString()))
                .put("phone", phone.trim())
                .put("customer_id", customerId.trim())
                .put("price", price)
                .put("price_str", rupiah(price))
                .put("serial", "");
        transactions.put(transaction);
        return new JSONObject().put("success", true)
                .put("message", "Transaksi #" + transaction.getInt("id") + " sedang diproses.")
                .put("results", transaction);
    }

    /** Cancels a pending transaction and returns its price to the balance. */
    private JSONObject cancel(String id) throws JSONException {
        JSONObject transaction = findTransaction(id);
        if (transaction == null) {
            return refusal("Transaksi tidak ditemukan.");
        }
        if (!transaction.getString("status").equals("pending")) {
            return refusal("Transaksi #" + transaction.getInt("id") + " tidak dapat dibatalkan karena berstatus "
                    + transaction.getString("status") + ".");
        }
        transaction.put("status", "cancelled");
        balance += transaction.getLong("price");
        return new JSONObject().put("success", true).put("message", "Transaksi #" + transaction.getInt("id")
                + " dibatalkan, " + transaction.getString("price_str") + " dikembalikan ke saldo.");
    }

    /** Records a complaint against the transaction, in its "complaints" list. */
    private JSONObject complaint(String id, String message) throws JSONException {
        JSONObject transaction = findTransaction(id);
        if (transaction == null) {
            return refusal("Transaksi tidak ditemukan.");
        }
        if (message.trim().isEmpty()) {
            return refusal("Isi komplain wajib diisi.");
        }
        if (!transaction.has("complaints")) {
            transaction.put("complaints", new JSONArray());
        }
        transaction.getJSONArray("complaints").put(new JSONObject()
                .put("message", message.trim())
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        return new JSONObject().put("success", true)
                .put("message", "Komplain untuk transaksi #" + transaction.getInt("id") + " telah kami terima.");
    }

    private JSONObject findVoucher(String id) throws JSONException {
        JSONArray vouchers = data.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (String.valueOf(vouchers.getJSONObject(i).getInt("id")).equals(id.trim())) {
                return vouchers.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findProduct(String code) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("code").equals(code)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findTransaction(String id) throws JSONException {
        for (int i = 0; i < transactions.length(); i++) {
            if (String.valueOf(transactions.getJSONObject(i).getInt("id")).equals(id.trim())) {
                return transactions.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject refusal(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Formats an amount like "Rp1.250". */
    static String rupiah(long amount) {
        return "Rp" + String.format(Locale.US, "%,d", amount).replace(',', '.');
    }

    private static String value(Map<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value;
    }

    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
