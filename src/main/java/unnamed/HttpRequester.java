package unnamed;

import com.amap.api.maps.AMapException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Makes one HTTP request with the given timeouts and proxy and reads the whole response body. */
public class HttpRequester {
    public int connectTimeout;
    public int readTimeout;
    public Proxy proxy;
    public boolean isBinary;

    public HttpRequester(int connectTimeout, int readTimeout, Proxy proxy, boolean isBinary) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
        this.isBinary = isBinary;
    }

    public HttpResponse makeRequest(String url, boolean isIP, String dnsName, Map<String, String> head,
                                    byte[] body, boolean ignoreGzip) throws IOException, AMapException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (head != null) {
                for (Map.Entry<String, String> e : head.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (isIP && dnsName != null) {
                conn.setRequestProperty("Host", dnsName);
            }
            if (!ignoreGzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new AMapException("http " + code);
            }
            InputStream in = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                FileUtils.copy(in, out);
            } finally {
                in.close();
            }
            HttpResponse response = new HttpResponse();
            response.data = out.toByteArray();
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
