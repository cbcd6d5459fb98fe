/*
 * Performs one HTTP or HTTPS GET for a Downloader task on its own thread, resuming from the end of
 * an existing target file when the task allows it. It reads the task's target file, resumable flag
 * and fileSize. On early exits and network errors it sets the task's downloading flag to false. It
 * reports through sendError and sendRemainSize before handing the response stream to transfer. A
 * 416 reply skips the download and passes the existing file straight to extractZip.
 */
package app.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import base.common.app.util.AppInfoUtils;

public class DownloadThread extends Thread {
    public final Downloader task;
    public final String url;

    public DownloadThread(Downloader task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void run() {
        super.run();

        URL tURL = null;
        HttpURLConnection connection = null;
        URLConnection conn = null;
        try {
            tURL = new URL(url);
            conn = tURL.openConnection();
            // For plain HTTP this second connection is the one configured and used; the first is
            // used only on the HTTPS branch below.
            connection = (HttpURLConnection) tURL.openConnection();
            if (url.toUpperCase().startsWith("HTTPS")) {
                // HTTPS 使用第一次打开的连接
                connection = (HttpsURLConnection) conn;
                // 证书配置
                ((HttpsURLConnection) connection).setSSLSocketFactory(AppInfoUtils.getSSLSocketFactory());
            }

            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(15 * 1000);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg,"
                            + "application/x-shockwave-flash, application/xaml+xml,"
                            + "application/vnd.ms-xpsdocument, application/x-ms-xbap,"
                            + "application/x-ms-application, application/vnd.ms-excel,"
                            + "application/vnd.ms-powerpoint, application/octet-stream,"
                            + " application/msword, */*");
            connection.setRequestProperty("Accept-Ranges", "bytes");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // setRequestProperty replaces earlier values for the same key, so the request goes out
            // with Connection: close.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type", "application/json");

            //浏览器类型
            connection.setRequestProperty("User-Agent", UserAgent.USER_AGENT);

            File targetFile = task.getTargetFile(url);
            long start = 0;

            // Resume example: a resumable task with a 500-byte partial file sends RANGE
            // bytes=500-, while a non-resumable task deletes the file and sends bytes=0-.
            if (targetFile.exists()) {

                if (task.resumable) {
                    start = targetFile.length();
                } else {
                    targetFile.delete();
                }

            }

            connection.setRequestProperty("RANGE", "bytes=" + start + "-");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // 200 instead of 206: the server ignored the range and sends the whole file from byte 0
            if (responseCode == HttpURLConnection.HTTP_OK && start > 0) {
                targetFile.delete();
                start = 0;
            }

            // 416：请求的范围无效，直接处理已有文件
            if (responseCode == 416) {
                task.extractZip(task.getTargetFile(url));
                task.downloading = false;
                return;
            }

            long total = -1;

            String tContentLength = connection.getHeaderField("content-length");
            try {
                total = Long.parseLong(tContentLength);
            } catch (Exception e) {
            }
            // A missing or unparsable content-length leaves total at -1, and a zero value also
            // falls through, so the task's own fileSize is used instead.
            if (total <= 0) {
                total = task.fileSize;
            }

            InputStream in = connection.getInputStream();

            // The space check uses the task's fileSize, not the response length, and needs twice
            // that much free; on failure the stream is closed and nothing is written.
            if (StorageUtils.notEnoughSpace(task.fileSize)) {
                task.sendError("剩余空间不足,请清理手机存储空间");
                task.downloading = false;
                in.close();
                return;
            }

            task.sendRemainSize(total);
            // Both start and the target file are passed on; after a 200 reply, start has been
            // reset to 0 and the old file deleted.
            task.transfer(in, total, start, task.getTargetFile(url));

        } catch (MalformedURLException e) {
            e.printStackTrace();
            task.downloading = false;
            task.sendError("网络连接异常！");
        } catch (IOException e) {
            e.printStackTrace();
            task.downloading = false;
            task.sendError("网络连接异常！");
        }

    }
}
