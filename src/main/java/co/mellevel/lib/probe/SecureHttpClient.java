/*
 * Wraps one shared Apache HttpClient in a lazily built singleton that POSTs JSON and GETs entities
 * with a fixed number of attempts. getInstance builds the instance once through create, with
 * 10-second connect and read timeouts and two attempts per request. postJson serialises the body
 * and sends it through postEntity, which returns the response entity whatever its status.
 * getEntity accepts only 200 or 206 and tries again on any other status. IOExceptions are retried,
 * while other failures are rethrown at once as IOException.
 */
package co.mellevel.lib.probe;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureHttpClient {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built client.
     */
    private static volatile SecureHttpClient instance;
    public static final String TAG = SecureHttpClient.class.getName();

    private HttpClient client;
    /**
     * Total attempts per request, not extra ones: 2 means at most two executions.
     */
    private int maxRetries = 2;
    /**
     * Gates the verbose request and response logs in postJson.
     */
    private boolean debug = false;
    private String userAgent = "HttpsClient";
    private String charset = "UTF-8";
    private String contentType = "application/json";

    private SecureHttpClient(HttpClient client) {
        this.client = client;
    }

    public static SecureHttpClient getInstance() {
        if (instance == null) {
            synchronized (SecureHttpClient.class) {
                if (instance == null) {
                    // 10000 ms for both the connect and read timeouts, and 2 attempts.
                    instance = create(10000, 2);
                }
            }
        }
        return instance;
    }

    public String postJson(String url, JSONObject json) throws URISyntaxException, JSONException, IOException {
        String result;
        // A null json posts with no body at all.
        if (json != null) {
            String bodyData = json.toString();

            if (debug) {
                Log.d(TAG, "POSTING to:" + url);
                Log.v(TAG, bodyData);
            }
            StringEntity bodyEntity = new StringEntity(bodyData, charset);
            // Gives application/json; charset=UTF-8 with the default fields.
            bodyEntity.setContentType(contentType + "; charset=" + charset);
            // EntityUtils.toString reads the whole entity, whatever the status code.
            result = EntityUtils.toString(postEntity(url, bodyEntity, null));
            Log.d(TAG, "url:   " + url);
            Log.d(TAG, "result:    " + result);
        } else {
            result = EntityUtils.toString(postEntity(url, null, null));
        }

        if (debug) {
            Log.d(TAG, "RESPONSE:");
            Log.v(TAG, result);
        }
        return result;
    }

    /**
     * used by postJson to perform its job
     *
     * @param uri      the post uri to which it should post to
     * @param bodyData the request body, may be null
     * @param headers  extra headers to append
     * @return whatever this server delivers in response to this post
     * @throws URISyntaxException if the uri is malformed
     * @throws IOException        if every attempt fails
     */
    public HttpEntity postEntity(String uri, HttpEntity bodyData, Map<String, String> headers) throws URISyntaxException, IOException {
        // A malformed URI throws here, before any attempt.
        HttpPost httpPost = new HttpPost(new URI(uri));
        // The default User-Agent is added first, so a caller's own User-Agent becomes a second
        // header rather than replacing it.
        httpPost.addHeader("User-Agent", userAgent);
        if (headers != null) {
            for (String key : headers.keySet()) {
                httpPost.addHeader(key, headers.get(key));
            }
        }

        if (bodyData != null) {
            httpPost.setEntity(bodyData);
        }

        IOException lastException;
        int count = 0;
        // The do-while makes at least one attempt, even if maxRetries is 0 or less.
        do {
            try {
                HttpResponse response = client.execute(httpPost);
                // Returned for any status code, so error bodies reach the caller unflagged.
                return response.getEntity();
            } catch (IOException e) {
                lastException = e;
                count++;
            } catch (Throwable e) {
                e.printStackTrace();
                // Non-I/O failures are not retried, and only their message is kept in the new
                // IOException.
                throw new IOException(e.getMessage());
            }
        } while (count < maxRetries);
        // Reached only after maxRetries IOExceptions; the last one is rethrown.
        throw lastException;
    }

    public HttpEntity getEntity(String url, Map<String, String> headers) throws URISyntaxException, IOException {
        HttpGet httpGet = new HttpGet(new URI(url));
        if (headers != null) {
            for (String key : headers.keySet()) {
                httpGet.addHeader(key, headers.get(key));
            }
            // The default User-Agent is added only when the caller's map lacks that exact key.
            if (!headers.containsKey("User-Agent")) {
                httpGet.addHeader("User-Agent", userAgent);
            }
        } else {
            httpGet.addHeader("User-Agent", userAgent);
        }

        IOException lastException = null;
        int count = 0;
        do {
            try {
                HttpResponse response = client.execute(httpGet);
                // Only 200 and 206 count as success; any other status is tried again.
                if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 206) {
                    return response.getEntity();
                }
                // The unused body is read to its end, so the pooled connection is released.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (IOException e) {
                lastException = e;
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
            // Counts bad statuses and I/O errors alike.
            count++;
        } while (count < maxRetries);
        // Every attempt got an unexpected status code without an I/O error.
        if (lastException == null) {
            lastException = new IOException("Unexpected response status");
        }
        // Throws the most recent IOException even when a later attempt only got a bad status: an
        // IOException followed by a 500 throws that IOException.
        throw lastException;
    }

    private static SecureHttpClient create(int timeout, int retries) {
        BasicHttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // The connect timeout and the socket read timeout share the same millisecond value.
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        SecureHttpClient client;
        try {
            // Verifies server certificates and host names against the system trust store.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));

            // The thread-safe pooled manager lets the single instance serve several threads at
            // once.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new SecureHttpClient(new DefaultHttpClient(ccm, params)).setMaxRetries(retries);
        } catch (Exception e) {
            // If the scheme setup throws, a client with the library's default connection setup is
            // used instead.
            client = new SecureHttpClient(new DefaultHttpClient(params)).setMaxRetries(retries);
        }
        return client;
    }

    /**
     * Returns this, so create can chain it onto the constructor.
     */
    private SecureHttpClient setMaxRetries(int retries) {
        maxRetries = retries;
        return this;
    }
}
