/*
 * Makes one blocking GET on whatever thread runs it and turns the JSON answer into a listener
 * callback on that same thread. Parameters become a query string. The body is read as UTF-8 and
 * parsed. Normally exactly one callback fires, but if the listener's own onDownloadInfo throws,
 * the catch also reports code 0.
 */
package sdk.download.core.net;

import app.download.UserAgent;
import app.download.listener.DownloadListener;

import base.common.app.util.AppInfoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Asks the game's server where the game's pack is: code 200 hands on the pack's size and address,
 * any other code, or a failed request as code 0, hands on the server's message.
 */
public class ServerRequestTask implements Runnable {
    public final Map<String, String> params;
    public final String url;
    public final DownloadListener listener;

    public ServerRequestTask(Map<String, String> params, String url, DownloadListener listener) {
        this.params = params;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            StringBuilder query = new StringBuilder(url);
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
            // Only HTTPS connections get the factory. A plain http URL is used as it is.
            if (connection instanceof HttpsURLConnection) {
                // 证书配置
                ((HttpsURLConnection) connection).setSSLSocketFactory(AppInfoUtils.getSSLSocketFactory());
            }
            // Each wait is limited to 15 seconds, and a timeout ends in the catch with code 0.
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(15 * 1000);
            connection.setRequestProperty("User-Agent", UserAgent.USER_AGENT);

            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their breaks, which is harmless for JSON.
                text.append(line);
            }
            reader.close();

            JSONObject answer = new JSONObject(text.toString());
            // A missing or non-numeric "code", like a body that isn't JSON, throws and is reported
            // as code 0.
            int code = answer.getInt("code");
            if (code == 200) {
                JSONObject data = answer.getJSONObject("data");
                listener.onDownloadInfo(data.getLong("size"), data.getString("url"));
            } else {
                // optString yields an empty string when the answer has no "message".
                listener.onMessageCode(code, answer.optString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This fixed text is the one ScreenTest expects as a toast when no server is running.
            listener.onMessageCode(0, "获取下载资源失败，请检查网络连接!");
        }
    }
}
