package unnamed;

import java.net.Proxy;
import java.util.Map;

/**
 * One HTTP request for HttpClient: a body makes it a POST. For an IP request the URL's host is
 * an address and ipDnsName the host name sent in the Host header.
 */
public class HttpRequest {
    public String url;
    public Map<String, String> head;
    public byte[] body;
    public boolean ipRequest;
    public String ipDnsName;
    public boolean ignoreGZip;
    public Proxy proxy;
    public int connectTimeout = 20000;
    public int readTimeout = 20000;

    public String getURL() {
        return url;
    }

    public String getRequestUrl() {
        return url;
    }

    public Map<String, String> getRequestHead() {
        return head;
    }

    public byte[] getRequestBody() {
        return body;
    }

    public boolean isIPRequest() {
        return ipRequest;
    }

    public String getIPDNSName() {
        return ipDnsName;
    }

    public boolean isIgnoreGZip() {
        return ignoreGZip;
    }
}
