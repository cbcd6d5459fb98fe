/*
 * Robolectric tests of how MainActivity handles each server answer: an unknown game (code 0), a
 * version below lowest_code (code 103 with the market address), and the pack's size and address on
 * mobile data. A last test covers a start with no network, where no request is made.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.download.StorageUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.Launcher;

/** The server's three answers, and a request that can't be made. */
public class ServerAnswerTest extends AppTest {

    @Test
    public void unknownGameShowsTheServersMessage() throws Exception {
        // An empty data folder has no 10001.properties, so the server answers code 0 with "the
        // game does not exist", which the test expects as a toast.
        server = new GameServer(data.getRoot());
        open(1);
        assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("游戏不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldVersionGetsAMarketDialogThatStays() throws Exception {
        // A lowest code of 2 is expected to sit above the app's version code, so the answer is 103
        // with MARKET as its message.
        serve(2);
        MainActivity activity = open(1);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog can't be cancelled, so the back press below must leave it showing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // The dialog's button is found by its "btn" tag. A click dismisses the dialog and opens
        // the market address from the answer.
        TextView button = dialog.getWindow().getDecorView().findViewWithTag("btn");
        button.performClick();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
    }

    @Test
    public void packAnswerShowsItsSizeAndWaitsOnMobileData() throws Exception {
        File pack = serve(1, "game/a.txt", "level 1");
        MainActivity activity = open(0);
        assertTrue(runUntil(() -> activity.downloadButton.getVisibility() == View.VISIBLE));
        // The summary shows the pack's length formatted by StorageUtils.formatSize.
        assertTrue(activity.summaryView.getText().toString()
                .startsWith("资源大小：" + StorageUtils.formatSize(pack.length()) + "/当前剩余：2.0G"));
        assertEquals("开始", activity.downloadButton.getText().toString());
        assertTrue(activity.downloader.paused);
        // The address is the one the server built from its HOST, not a value the app composed.
        assertEquals(GameServer.HOST + "/packs/10001.zip", activity.downloader.url);
        // The target is downloader/mitanor.zip even though the address ends in 10001.zip.
        assertEquals(new File(activity.getExternalFilesDir(null).getParent(), "downloader/mitanor.zip"),
                activity.downloader.getTargetFile(activity.downloader.url));
    }

    @Test
    public void withoutNetworkNothingIsAsked() {
        // With no network the title is set during create and no server is involved at all.
        Launcher.prepareDevice(-1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("网络链接失败，请检查网络连接。", activity.titleView.getText().toString());
    }
}
