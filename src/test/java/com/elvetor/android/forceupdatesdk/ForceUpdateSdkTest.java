/*
 * Robolectric tests that run ForceUpdateSdk against an UpdateServer started on localhost for each
 * test, with the test class itself as the listener that records every callback as a string. setUp
 * makes AsyncTask work run inline, then sets the system property "forceupdatesdk.server" to the
 * server's port before any SDK is built. Each test calls check to install a version and start the
 * SDK, then asserts on the dialog, on the recorded callbacks or on the activity that was started
 * next.
 */
package com.elvetor.android.forceupdatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Resources.StringIds.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateSdkTest implements ForceUpdateSdk.OnUpdateCallback {
    /**
     * Callbacks are stored in the order they arrive, so tests compare them with List.of in the
     * expected order. JUnit builds a new test instance per test, so the list starts empty each
     * time.
     */
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private Activity activity;

    public void onCallbackFailure(String message) {
        calls.add("failure: " + message);
    }

    public void onCallbackUpdateAlready() {
        calls.add("already");
    }

    public void onCallbackLater() {
        calls.add("later");
    }

    /**
     * Its package name makes the server answer with the "Unknown app" failure in
     * serverErrorsReachTheListener. Other tests use it only as the class of the next activity.
     */
    public static class UnknownApp extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.unknown";
        }
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work now runs on the calling thread, so only the main looper still
        // has to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; the real port is read back on the next line.
        server = UpdateServer.start(0);
        System.setProperty("forceupdatesdk.server", "http://localhost:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Installing a PackageInfo under the caller's own package name sets the version the SDK sees.
     * A null next means only listener callbacks are expected, while a class means that activity
     * should be started.
     */
    private void check(Activity caller, String versionName, Class<?> next) {
        PackageInfo info = new PackageInfo();
        info.packageName = caller.getPackageName();
        info.versionName = versionName;
        shadowOf(caller.getPackageManager()).installPackage(info);
        new ForceUpdateSdk(caller, next).setOnForceUpdateListener(this);
        // The looper is paused, so without this idle the dialog or callback may not have happened
        // yet when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertWentOnTo(Class<?> next) {
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stringIdsGiveTheirTexts() {
        assertEquals("Update Available", activity.getString(force_update_sdk_title));
        assertEquals("Update", activity.getString(force_update_sdk_btn_update));
        assertEquals("Later", activity.getString(force_update_sdk_btn_later));
        assertEquals("Version Update Available", activity.getString(force_update_sdk_message_default));
        assertEquals("Error : No internet connection.", activity.getString(force_update_sdk_error_internet_connect));
        assertEquals("Error : No response from server.", activity.getString(force_update_sdk_error_not_response));
    }

    @Test
    public void noNetworkFails() {
        // With no active network info, Network.isConnected returns false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        check(activity, "1.2", null);
        assertEquals(List.of("failure: Error : No internet connection."), calls);
    }

    @Test
    public void forcedUpdateOpensStoreAndFinishes() {
        check(activity, "1.2", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        assertEquals("Version: 2.10\n\nWhat's new:\nFaster start and fixed crashes\nPublished: 2026-12-01",
                shadowOf(dialog).getMessage().toString());
        // Version 1.2 is below the minimum 1.9, so the update is forced: the dialog can't be
        // cancelled and Later is hidden.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.elvetor.android.forceupdatesdk"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateLaterGoesOn() {
        // 1.10 is above the minimum 1.9: versions compare by number, not as text.
        check(activity, "1.10", null);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("later"), calls);

        // A second round with a next class checks that Later starts that activity and finishes the
        // caller.
        check(activity, "1.10", UnknownApp.class);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertWentOnTo(UnknownApp.class);
    }

    @Test
    public void upToDateGoesOn() {
        // 2.10 equals the latest version, so the update check answers "no" and no dialog appears.
        check(activity, "2.10", null);
        assertEquals(List.of("already"), calls);

        check(activity, "2.10", UnknownApp.class);
        assertWentOnTo(UnknownApp.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverErrorsReachTheListener() {
        // The server has to still be running for this first call. Stopping it afterwards means
        // only the second check gets no response.
        check(Robolectric.buildActivity(UnknownApp.class).setup().get(), "1.0", null);
        server.stop(0);
        check(activity, "1.2", null);
        assertEquals(List.of("failure: Unknown app: com.example.unknown", "failure: Error : No response from server."), calls);
    }

    @Test
    public void answerIsCachedUntilItsTimestamp() {
        check(activity, "1.10", null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // With the server stopped, a new dialog can only come from the answer the first check
        // cached.
        server.stop(0);
        check(activity, "1.10", null);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // The timestamp is in seconds and set one second in the past; for example, at 1000 s it
        // stores 999, which is already expired.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("expired", "{\"timestamp\":" + (System.currentTimeMillis() / 1000 - 1) + "}").apply();
        assertNull(new ForceUpdateSdk(activity, null).getDataFromCache("expired"));
    }
}
