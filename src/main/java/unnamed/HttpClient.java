/*
 * Runs HTTP requests through HttpRequester and raises AMapException when they fail. doRequest
 * checks the request first, then builds an HttpRequester from the request's timeouts, proxy and a
 * binary flag, and passes on the URL, IP and DNS settings, headers, body and gzip choice.
 * fetchByteData and sendRequest return the response data, or null when there is no response. Any
 * other Throwable becomes an AMapException with a generic message, and sendRequest also passes the
 * cause to ErrorReporter first.
 */
package unnamed;

import java.net.Proxy;
import java.net.URLConnection;

public class HttpClient {

    public static String userAgent = "";
    public static HttpClient instance = null;

    /**
     * 返回共享HttpClient
     *
     * @return HttpClient 共享HttpClient
     */
    public static HttpClient getInstance() {
        // Creates the shared instance on first call and returns that same instance afterwards.
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * 用于获取二进制数据。
     */
    public static byte[] fetchByteData(HttpRequest customRequest) throws com.amap.api.maps.AMapException {
        byte[] bResult = null;
        try {
            // Passes true, so the requester is built for binary response data; sendRequest passes
            // false.
            HttpResponse httpResponse = doRequest(customRequest, true);
            if (httpResponse != null) {
                bResult = httpResponse.data;
            }
        } catch (com.amap.api.maps.AMapException ae) {
            // AMapException is rethrown unchanged so that its message survives; only other
            // throwables are replaced by the generic error.
            throw ae;
        } catch (Throwable e) {
            throw new com.amap.api.maps.AMapException("未知的错误");
        }
        return bResult;
    }

    /**
     * 用于普通的http请求，失败时上报错误。
     */
    public byte[] sendRequest(HttpRequest customRequest) throws com.amap.api.maps.AMapException {
        byte[] bResult = null;
        try {
            HttpResponse httpResponse = doRequest(customRequest, false);
            if (httpResponse != null) {
                bResult = httpResponse.data;
            }
        } catch (com.amap.api.maps.AMapException ae) {
            throw ae;
        } catch (Throwable e) {
            ErrorReporter.report(e, "bm", "msp");
            throw new com.amap.api.maps.AMapException("未知的错误");
        }
        return bResult;
    }

    /***
     * 执行http请求
     *
     * @param req 请求对象
     * @param isBinary 返回的数据是否是二进制数据
     * @return 请求结果
     * @throws com.amap.api.maps.AMapException 异常
     */
    public static HttpResponse doRequest(HttpRequest req, boolean isBinary)
        throws com.amap.api.maps.AMapException {
        HttpResponse res = null;
        try {
            validateRequest(req);//检查请求参数
            Proxy proxy = req.proxy == null ? null : req.proxy;
            HttpRequester impl = new HttpRequester(req.connectTimeout, req.readTimeout, proxy, isBinary);
            res = impl.makeRequest(req.getRequestUrl(), req.isIPRequest(), req.getIPDNSName(),
                req.getRequestHead(), req.getRequestBody(), req.isIgnoreGZip());
            return res;
        } catch (com.amap.api.maps.AMapException ae) {
            throw ae;
        } catch (Throwable e) {
            // Prints the stack trace here because the AMapException thrown next does not carry the
            // original cause.
            e.printStackTrace();
            throw new com.amap.api.maps.AMapException("未知的错误");
        }
    }

    /**
     * @param req 检查请求参数
     * @throws com.amap.api.maps.AMapException 异常
     */
    public static void validateRequest(HttpRequest req) throws com.amap.api.maps.AMapException {
        if (req == null) {
            throw new com.amap.api.maps.AMapException("requeust is null");
        }

        // Rejects a null or empty URL before any connection is attempted.
        if (req.getURL() == null || "".equals(req.getURL())) {
            throw new com.amap.api.maps.AMapException("request url is empty");
        }
    }

    public interface ConnectionProvider {
        URLConnection openConnection();
    }

    public static int requestCount = 0;

}
