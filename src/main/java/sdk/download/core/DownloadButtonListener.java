/*
 * Toggles the Downloader held by the activity and relabels the activity's button to match the new
 * state.
 */
package sdk.download.core;

import android.view.View;

import app.download.Downloader;

import com.mitanor.downloadzipsdk.MainActivity;

/**
 * The download button: pauses a running download, or starts a paused or failed one again.
 */
public class DownloadButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public DownloadButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The downloader is read at click time, so a Downloader that was later swapped onto the
        // activity is the one that gets toggled.
        Downloader downloader = activity.downloader;
        if (downloader.paused) {
            downloader.start();
            activity.downloadButton.setText("暂停");
        } else {
            // Pausing only raises the flag that the downloader reads. Nothing here waits for the
            // transfer to stop.
            downloader.paused = true;
            activity.downloadButton.setText("开始");
        }
    }
}
