package app.download.listener;

/**
 * Lifecycle callbacks for a download: progress can arrive as a value, a byte count, or with a
 * message.
 */
public interface DownloadListener {
    public void onStart();

    public void onProgressValue(int progress);

    public void onProgressMessage(int progress, String message);

    public void onBytesRead(long bytesRead);

    public void onBytesReadMessage(long bytesRead, String message);

    public void onError(Exception ex);

    public void onMessage(String message);

    public void onMessageCode(String message, int code);

    public void onPause();

    public void onCancel();

    public void onFinish();
}
