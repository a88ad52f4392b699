/*
 * Posts a form on a shared pool of daemon threads and hands the outcome back through a main-looper
 * Handler. send encodes the params on the caller's thread, a pool thread runs post, and deliver
 * runs on the main thread, where it drops the outcome if the activity is already destroyed. post
 * treats any status but 200 as an IOException, so every failure reaches the listener as an error
 * text. The pool is static and shared by all instances, and tests read its active count to wait
 * for requests.
 */
package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a form to the reseller's server off the main thread and answers on the main thread.
 */
public class NetworkTask {
    /**
     * Milliseconds: 15 s to connect, and 30 s on the next line as the longest wait between reads
     * of the reply.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * The cached pool starts a thread for each request that finds no idle one, so requests never
     * queue behind each other; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "NetworkTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Activity activity;
    /**
     * Bound to the main looper whatever thread builds the task, so deliver and the listener always
     * run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Posts params as application/x-www-form-urlencoded (UTF-8) to url. The listener hears on the
     * main thread: onSuccess(body) for HTTP 200, else onError with the failure. Nothing is
     * delivered once the activity is destroyed.
     */
    public void send(String url, Map<String, String> params, ResponseListener listener) {
        // Built now, on the caller's thread, so later changes to the map do not reach a request
        // already queued.
        final String form = encodeForm(params);
        EXECUTOR.execute(() -> {
            String body = null;
            String error = null;
            try {
                body = post(url, form);
            } catch (IOException e) {
                // Only IOException is caught; a message-less one falls back to toString so error
                // is never null on failure, since deliver takes null as success.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String result = body;
            final String message = error;
            mainHandler.post(() -> deliver(listener, result, message));
        });
    }

    private void deliver(ResponseListener listener, String body, String error) {
        // Checked at delivery on the main thread, so a screen closed while the request ran gets
        // neither callback.
        if (activity.isDestroyed()) {
            return;
        }
        if (error == null) {
            listener.onSuccess(body);
        } else {
            listener.onError(error);
        }
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] payload = form.getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length from the payload's byte count; an empty form posts a
            // zero-length body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 500, for example, reaches onError as "HTTP 500".
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every throw, releasing the connection either way.
            connection.disconnect();
        }
    }

    private static String encodeForm(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A separator goes before every pair but the first: {a=1, b="x y"} gives
                // "a=1&b=x+y", as URLEncoder writes a space as +; the pair order is the map's
                // iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                form.append('=');
                // A null value is sent as "key=".
                form.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * Hears the outcome of a send, on the main thread.
     */
    public interface ResponseListener {
        void onSuccess(String result);

        void onError(String error);
    }
}
