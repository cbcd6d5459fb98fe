/*
 * Robolectric tests of the download-and-unzip flow against the game server from AppTest: pausing
 * and resuming from a partial file, whole or restarted downloads, cancellation, errors that turn
 * the button into 重试 (retry), the unzip rules and the later direct launch of the game, the
 * closeNetwork gate, network-change broadcasts, the back key and teardown. Most tests start from
 * waiting(), where the pack's address is known but the download sits paused on mobile data, and
 * then press the button. whileTheDownloadWaits holds the download thread at its first post to the
 * main looper, so button presses land before any data moves.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.download.Downloader;
import app.download.StorageUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.Launcher;

/** The download, the button, unzip, close_network, network changes, back key, leaving. */
public class DownloadTest extends AppTest {
    /**
     * The activity class name that the app is expected to start once the game is ready.
     */
    static final String GAME = "com.mitanor.game.GameActivity";
    /**
     * 13 characters repeated 20,000 times make 260,000 characters, so half the pack is a real
     * partial file with data on both sides of the cut.
     */
    static final String LEVEL = "level 1 data ".repeat(20000);

    /** The pack's answer in, on mobile data: the download waits for the button. */
    MainActivity waiting() throws Exception {
        // Mobile data (0) keeps the download from starting on its own, so the test decides when it
        // runs.
        MainActivity activity = open(0);
        assertTrue(runUntil(() -> activity.downloadButton.getVisibility() == View.VISIBLE));
        return activity;
    }

    static File download(MainActivity activity) {
        // This is the same target that ServerAnswerTest expects the Downloader to use. mkdirs lets
        // a test place a file there before the app creates the folder.
        File file = new File(activity.getExternalFilesDir(null).getParent(), "downloader/mitanor.zip");
        file.getParentFile().mkdirs();
        return file;
    }

    static String title(MainActivity activity) {
        return activity.titleView.getText().toString();
    }

    /**
     * Runs steps while the download thread waits to post its first message to the main looper
     * (posting locks the looper's queue), so that it reads no data before they end.
     */
    static void whileTheDownloadWaits(Runnable steps) {
        // The steps must never wait on the download thread, because it may be blocked on this same
        // lock, and the two would hang.
        synchronized (Looper.getMainLooper().getQueue()) {
            steps.run();
        }
    }

    /** Gives the screen a waiting Downloader of url that saves as fileName (null: the address's name) in the app's download folder. */
    static void downloader(MainActivity activity, String url, String fileName) {
        // Replaces the Downloader built from the server's answer. The activity is set as its
        // listener so callbacks still reach the screen. paused is true so that the next click
        // calls start().
        Downloader.DownloadConfig config = new Downloader.DownloadConfig();
        config.url = url;
        config.saveDir = download(activity).getParent();
        config.fileName = fileName;
        config.resumable = true;
        config.listener = activity;
        activity.downloader = new Downloader(config);
        activity.downloader.paused = true;
    }

    // the button, Range and 416

    @Test
    public void buttonPausesAndStartsAgainFromTheFilesLength() throws Exception {
        // Resuming is expected to request the bytes from the file's length on. With an N-byte pack
        // cut to N/2, the unzipped text matches only if the rest is appended after byte N/2.
        byte[] pack = Files.readAllBytes(serve(1, "game/a.txt", LEVEL).toPath());
        MainActivity activity = waiting();
        File part = download(activity);
        Files.write(part.toPath(), Arrays.copyOf(pack, pack.length / 2));

        // Start and pause both happen before the thread reads anything, so the partial file must
        // keep exactly half the length.
        whileTheDownloadWaits(() -> {
            activity.downloadButton.performClick();
            assertEquals("暂停", activity.downloadButton.getText().toString());
            activity.downloadButton.performClick();
        });
        assertEquals("开始", activity.downloadButton.getText().toString());
        // Waits for the paused run to end before checking the file and starting again.
        assertTrue(runUntil(() -> !activity.downloader.downloading));
        assertEquals(pack.length / 2, part.length());

        activity.downloadButton.performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(LEVEL, text(unpacked("game/a.txt")));
    }

    @Test
    public void aWholeFileGoesStraightToUnzip() throws Exception {
        File pack = serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        Files.copy(pack.toPath(), download(activity).toPath());
        activity.downloadButton.performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(LEVEL, text(unpacked("game/a.txt")));
        assertTrue(runUntil(() -> !activity.downloader.downloading));
    }

    @Test
    public void resumingFromAServerThatIgnoresRangeStartsOver() throws Exception {
        byte[] pack = Files.readAllBytes(serve(1, "game/a.txt", LEVEL).toPath());
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        plain.start();
        try {
            MainActivity activity = waiting();
            Files.write(download(activity).toPath(), Arrays.copyOf(pack, pack.length / 2));
            downloader(activity, "http://localhost:" + plain.getAddress().getPort() + "/10001.zip", "mitanor.zip");
            activity.downloadButton.performClick();
            assertTrue(runUntil(activity::isFinishing));
            assertEquals(LEVEL, text(unpacked("game/a.txt")));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void aDownloadNamedAfterItsAddressIsUnzipped() throws Exception {
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        downloader(activity, activity.downloader.url, null);
        activity.downloadButton.performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(LEVEL, text(unpacked("game/a.txt")));
    }

    @Test
    public void aCancelledDownloadIsNotUnzipped() throws Exception {
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        List<String> titles = titles(activity);
        whileTheDownloadWaits(() -> {
            activity.downloadButton.performClick();
            // The cancel flag is raised before the thread can read any data.
            activity.downloader.cancelled = true;
        });
        assertTrue(runUntil(() -> !activity.downloader.downloading));
        // Runs whatever the thread posted, so a late unzip title would be recorded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(titles.contains("开始解压...."));
    }

    // errors end in 重试

    @Test
    public void retryAfterAConnectionFailureDownloads() throws Exception {
        // The server is stopped after the pack's answer, so the button's first click fails to
        // connect.
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        server.stop();
        activity.downloadButton.performClick();
        // The title reads "network connection error", and the button offers 重试 (retry).
        assertTrue(runUntil(() -> "网络连接异常！".equals(title(activity))));
        assertEquals("重试", activity.downloadButton.getText().toString());
        // The cache file stays empty after a failure, unlike the "1" written after a finished
        // unzip.
        assertEquals("", StorageUtils.readCacheFile(activity));

        // A new server over the same data folder lets the retry click run to the end.
        server = new GameServer(data.getRoot());
        activity.downloadButton.performClick();
        assertTrue(runUntil(activity::isFinishing));
    }

    @Test
    public void tooLittleStorageEndsInRetry() throws Exception {
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        // 100 blocks with none free makes the storage check fail before any download, so the title
        // reads "not enough free space".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        activity.downloadButton.performClick();
        assertTrue(runUntil(() -> "剩余空间不足,请清理手机存储空间".equals(title(activity))));
        assertEquals("重试", activity.downloadButton.getText().toString());
    }

    // unzip

    @Test
    public void unzipKeepsItsRulesThenTheGameStartsNowAndNextTime() throws Exception {
        // The pack holds a folder, one ordinary file, an .apk, a root-level mitanor.txt, a
        // byfencom.txt and a path that climbs out with "..". Only game/a.txt is expected on disk
        // afterwards.
        serve(1, "game/", "", "game/a.txt", LEVEL, "game/b.apk", "x", "mitanor.txt", "x",
                "game/byfencom.txt", "x", "../outside.txt", "x");
        // Wifi (1) lets the download start by itself. The title recorder is attached before start
        // so every title is captured.
        MainActivity activity = create(1);
        List<String> titles = titles(activity);
        controller.start().resume().visible();
        assertTrue(runUntil(activity::isFinishing));

        // The titles expected are "download complete", "start unzipping", "unzipping file: a.txt"
        // and "unzip complete".
        assertTrue(titles.containsAll(Arrays.asList("下载完成", "开始解压....", "正在解压文件: a.txt", "解压完成.")));
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LEVEL, text(unpacked("game/a.txt")));
        for (String skipped : new String[] {"game/b.apk", "mitanor.txt", "game/byfencom.txt", "../outside.txt"}) {
            assertFalse(skipped, unpacked(skipped).exists());
        }
        // The downloaded zip is removed once it has been unzipped.
        assertFalse(download(activity).exists());
        assertEquals("1", StorageUtils.readCacheFile(activity));

        // A second launch after a finished unzip is expected to start the game at once and never
        // build the screen's views.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertNull(again.titleView);
        assertEquals(GAME, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrokenPackFailsToUnzip() throws Exception {
        // The pack is overwritten after serve, and the server reports the size it finds at answer
        // time, so the app downloads these 9 bytes and fails to unzip them.
        Files.write(serve(1).toPath(), "not a zip".getBytes());
        MainActivity activity = open(1);
        assertTrue(runUntil(() -> "解压失败.".equals(title(activity))));
        assertFalse(activity.isFinishing());
    }

    /**
     * The game is refused with a message and a toast while a network is present, and is started
     * once there is none.
     */
    @Test
    public void closeNetworkStartsTheGameOnlyOffline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears anything started during setup, so only launchGame's outcome is checked.
        shadowOf(activity).clearNextStartedActivities();
        activity.closeNetwork = true;
        activity.launchGame();
        assertEquals("请关闭wifi和数据网络并重新启动游戏", activity.summaryView.getText().toString());
        assertEquals("请关闭wifi和数据网络并重新启动游戏", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Launcher.setNetwork(-1);
        activity.launchGame();
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // network changes, back key, leaving

    @Test
    public void networkChangesPauseAndWarn() throws Exception {
        // On mobile data, a network broadcast during the download pauses it and warns about data
        // use. No network shows a failure title, and wifi sets wifiConnected.
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        assertFalse(activity.wifiConnected);
        List<String> titles = titles(activity);
        // The broadcast and the idle run while the thread is held, so the pause takes effect
        // before any data is read.
        whileTheDownloadWaits(() -> {
            activity.downloadButton.performClick();
            Launcher.sendNetworkBroadcast();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(titles.contains("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!"));
        assertTrue(activity.downloader.paused);
        assertEquals("开始", activity.downloadButton.getText().toString());

        Launcher.setNetwork(-1);
        Launcher.sendNetworkBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles.contains("网络链接失败，请检查网络连接!"));

        Launcher.setNetwork(1);
        Launcher.sendNetworkBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.wifiConnected);
        assertTrue(runUntil(() -> !activity.downloader.downloading));
    }

    /**
     * The first press while unzipping shows the "unzipping, please don't exit" toast and then
     * "press again to exit". The second press finishes the activity.
     */
    @Test
    public void backKeyLeavesOnASecondPressWithinASecond() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.unzipping = true;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowToast.showedToast("正在解压数据请勿退出"));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /**
     * Destroying the screen during a download is expected to set the downloader's cancel flag and
     * clear its handler, so the thread posts nothing to the dead screen and then ends.
     */
    @Test
    public void leavingStopsTheDownload() throws Exception {
        serve(1, "game/a.txt", LEVEL);
        MainActivity activity = waiting();
        Downloader downloader = activity.downloader;
        whileTheDownloadWaits(() -> {
            activity.downloadButton.performClick();
            controller.pause().stop().destroy();
        });
        assertTrue(downloader.cancelled);
        assertNull(downloader.handler);
        assertTrue(runUntil(() -> !downloader.downloading));
        assertFalse(activity.isFinishing());
    }
}
