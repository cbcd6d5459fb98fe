/*
 * Single callback that reports a network change as an integer code.
 */
package app.download.listener;

public interface ProgressListener {

    public void onNetworkChanged(int code);
}
