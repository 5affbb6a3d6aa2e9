package unnamed;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP GETs; call them off the main thread.
 */
public class RemoteFileFetcher {
    public static OkHttpClient client = new OkHttpClient();

    /**
     * Remote preview of cloud file cid from the office-online server in client_ext
     * (officeonline_server): JSON {"data": {"wpsUrl": ...}}.
     */
    public static String fetch(String cid) {
        return fetchString(AppUtil.getOfficeOnlineServer() + "?fileid=" + cid);
    }

    /**
     * The response body, or "" when the request fails.
     */
    public static String fetchString(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
