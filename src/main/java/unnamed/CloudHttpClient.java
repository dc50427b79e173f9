package unnamed;

import android.content.Context;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the application context and makes one HTTP exchange at a time for CloudJobManager.
 */
public final class CloudHttpClient {
    /**
     * The response size that a caller who passes no limit accepts.
     */
    public static final long DEFAULT_MAX_BYTES = 4L << 20;

    public final Context context;

    public CloudHttpClient(Context context) {
        this.context = context;
    }

    /**
     * Sends the body from bytes or from a slice of bodyFile, and keeps the response body in memory
     * or writes it to outFile, failing past maxBytes. With a networkId the connection opens on the
     * network with that handle. Cancellation, and the Wi-Fi network that wifiSink watches for
     * networkId, are checked while bytes move. `defaults` is a default
     * argument mask: bit i set means the i-th argument after the client, url being 0, takes its
     * default; only maxBytes (bit 9) has one other than what is passed.
     */
    public static HttpResponse execute(CloudHttpClient client, String url, String method, Map headers,
                                       CancelSignal cancel, byte[] body, File bodyFile, long fileOffset,
                                       long fileLength, File outFile, long maxBytes, Long networkId,
                                       WifiSink wifiSink, ProgressSink progressSink, int defaults) {
        if ((defaults & (1 << 9)) != 0) {
            maxBytes = DEFAULT_MAX_BYTES;
        }
        HttpURLConnection connection = null;
        try {
            check(cancel, wifiSink);
            URL address = new URL(url);
            connection = (HttpURLConnection) (networkId != null
                    ? Network.fromNetworkHandle(networkId).openConnection(address) : address.openConnection());
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            for (Object entry : headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                connection.setRequestProperty((String) header.getKey(), String.valueOf(header.getValue()));
            }
            if (body != null || bodyFile != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body != null ? body.length : fileLength);
                try (OutputStream output = connection.getOutputStream()) {
                    if (body != null) {
                        output.write(body);
                    } else {
                        try (RandomAccessFile input = new RandomAccessFile(bodyFile, "r")) {
                            input.seek(fileOffset);
                            byte[] buffer = new byte[65536];
                            long remaining = fileLength;
                            while (remaining > 0) {
                                check(cancel, wifiSink);
                                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                                if (read < 0) {
                                    throw new IOException("file ended");
                                }
                                output.write(buffer, 0, read);
                                remaining -= read;
                            }
                        }
                    }
                }
            }

            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
                }
            }
            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            long received = 0L;
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) {
                try (InputStream input = stream;
                     OutputStream output = outFile != null ? new FileOutputStream(outFile) : memory) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        check(cancel, wifiSink);
                        received += read;
                        if (received > maxBytes) {
                            throw new CloudException("invalid_response");
                        }
                        output.write(buffer, 0, read);
                        if (progressSink != null) {
                            progressSink.onBytes(received);
                        }
                    }
                }
            }
            return new HttpResponse(status, responseHeaders, memory.toByteArray(), received);
        } catch (SocketTimeoutException e) {
            throw new CloudException("network_timeout");
        } catch (IOException e) {
            throw new CloudException("network_error");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void check(CancelSignal cancel, WifiSink wifiSink) {
        if (cancel != null) {
            cancel.throwIfCancelled();
        }
        if (wifiSink != null) {
            wifiSink.check();
        }
    }
}
