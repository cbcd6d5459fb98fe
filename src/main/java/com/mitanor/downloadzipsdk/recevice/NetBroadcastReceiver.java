/*
 * Passes each broadcast it receives to the listener as the code from AppInfoUtils.getNetworkType,
 * which is read afresh for every broadcast.
 */
package com.mitanor.downloadzipsdk.recevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.download.listener.ProgressListener;

import base.common.app.util.AppInfoUtils;

/**
 * Tells the listener the network type (-1 none, 0 mobile data, 1 wifi) on each connectivity change.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    public ProgressListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The public listener has to be set before any broadcast arrives, or this line throws a
        // NullPointerException.
        listener.onNetworkChanged(AppInfoUtils.getNetworkType(context));
    }
}
