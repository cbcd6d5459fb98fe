/*
 * Base for the Robolectric tests of MainActivity. serve writes game 10001's settings and zip pack
 * into a temporary data folder and starts the HTTPS game server over it. create and open bring the
 * activity up on a chosen network, and the remaining helpers watch the title, wait for conditions
 * and read the unzipped files. The server started for a test is stopped after it.
 */
package com.mitanor.downloadzipsdk;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;
import standin.Launcher;

/** Opens MainActivity as the app joins it, with the game's server stand-in on a data folder of the test's. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Written into the game's properties by serve. ServerAnswerTest expects it back as the address
     * the market intent opens.
     */
    static final String MARKET = "https://market.example/app/10001";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /**
     * Set by serve, or directly by a test, and stopped by stopServer. Tests that never start a
     * server leave it null.
     */
    GameServer server;
    ActivityController<MainActivity> controller;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Game 10001 from lowestCode on, its pack holding entries as name, text pairs (a name ending in / is a folder). */
    File serve(int lowestCode, String... entries) throws Exception {
        // The properties and the zip both live in the rule's folder, so each test starts from an
        // empty data set.
        try (FileWriter props = new FileWriter(new File(data.getRoot(), "10001.properties"))) {
            props.write("lowest_code=" + lowestCode + "\nmarket=" + MARKET + "\n");
        }
        File pack = new File(data.getRoot(), "10001.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            // Entries are read in pairs, so an odd count throws on the missing text. For example,
            // serve(1, "game/", "", "game/a.txt", "x") writes a folder entry and one file.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The server starts only after both files are written, so its first answer already sees
        // them.
        server = new GameServer(data.getRoot());
        return pack;
    }

    /** The permission granted, the network (-1 none, 0 mobile data, 1 wifi), created and told the network. */
    MainActivity create(int network) {
        // The device is prepared before create, so onCreate already sees the chosen network and
        // permission.
        Launcher.prepareDevice(network);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The broadcast goes out once the activity exists to receive it.
        Launcher.sendNetworkBroadcast();
        return controller.get();
    }

    MainActivity open(int network) {
        create(network);
        // open continues the same controller through the rest of the lifecycle up to a visible
        // screen.
        return controller.start().resume().visible().get();
    }

    /** Every text that the title shows from now on. */
    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Only texts set after this call are collected, so call it before the step whose titles
        // matter.
        Launcher.onText(activity.titleView, titles::add);
        return titles;
    }

    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Every wait in these tests goes through here, with a 20,000 ms limit.
        return Launcher.runUntil(done, 20_000);
    }

    static File unpacked(String name) {
        // Unzipped entries land under external storage, by their path inside the pack.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
