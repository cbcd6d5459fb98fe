/*
 * Robolectric checks of MainActivity's layout in both orientations, and of the storage-permission
 * flow: the request made on start, the title shown on refusal, the server request that follows a
 * grant, and the direct start without asking on API 21.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen, and the storage permission. */
public class ScreenTest extends AppTest {

    @Test
    public void opensInPortraitAndLandscape() {
        for (String orientation : new String[] {"port", "land"}) {
            // Each pass changes the configuration and builds a new activity, so both layout
            // resources are loaded.
            RuntimeEnvironment.setQualifiers(orientation);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            for (View view : new View[] {activity.homeBackground, activity.appIcon, activity.appNameView,
                    activity.summaryView, activity.titleView, activity.progressBar, activity.progressNumView,
                    activity.downloadButton}) {
                assertNotNull(orientation, view);
            }
            // The row holding the icon is laid out horizontally in landscape and vertically in
            // portrait.
            assertEquals(orientation.equals("land") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL,
                    ((LinearLayout) activity.appIcon.getParent()).getOrientation());
            assertNotNull(activity.homeBackground.getDrawable());
            assertNotNull(activity.appIcon.getDrawable());
            assertEquals("游戏资源下载", activity.appNameView.getText().toString());
            assertEquals("0%", activity.progressNumView.getText().toString());
            // Before any server answer the summary shows a size of 0B followed by the free space.
            assertTrue(activity.summaryView.getText().toString().startsWith("资源大小：0B /当前剩余："));
            // The button stays invisible until the pack's answer arrives.
            assertEquals(View.INVISIBLE, activity.downloadButton.getVisibility());
            assertTrue(activity.downloadButton.getBackground() instanceof StateListDrawable);
            assertTrue(activity.progressBar.getProgressDrawable() instanceof LayerDrawable);
        }
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerActedOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // setup() is expected to request the permission with request code 1. Answers to that code
        // are passed back by hand below.
        assertEquals(1, request.requestCode);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A refusal leaves a title asking for read and write permission to be turned on.
        assertEquals("加载资源需要读写权限，请打开读写权限!", activity.titleView.getText().toString());

        // granted, the request starts; with no server it ends in a toast instead of waiting
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("正在获取下载资源...", activity.titleView.getText().toString());
        assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0));
        // With no server this is ServerRequestTask's fixed failure text, reported as code 0.
        assertEquals("获取下载资源失败，请检查网络连接!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upToApi21TheRequestStartsWithoutAsking() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 21 through reflection. The finally block restores it, so later
        // tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            MainActivity activity = create(1);
            // On API 21 no permission request is made, and the server request starts directly from
            // create.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            assertEquals("正在获取下载资源...", activity.titleView.getText().toString());
            assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
