/*
 * Callback contract for a download flow: request start, connection length, download progress and
 * info, errors and message codes, and unzip start, progress and completion.
 */
package app.download.listener;

public interface DownloadListener {
    public void onRequestStart();

    public void onProgressValue(int progress);

    public void onUnzipProgress(String fileName, int percent);

    public void onConnecting(long length);

    public void onDownloadInfo(long fileSize, String url);

    public void onError(Exception ex);

    public void onDownloadError(String message);

    public void onMessageCode(int code, String message);

    public void onUnzipComplete();

    public void onUnzipStart();

    public void onDownloadComplete();
}
