package com.ixbevel.tethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import devsite.DevServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server info at start, the update notice, and Send from Show Interfaces. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppHarness {

    @Test
    public void serverInfoFillsTheFieldsAndTheLog() throws Exception {
        MainActivity activity = launchWithServerInfo();

        String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim();
        assertEquals("IP Address: 127.0.0.1", text(activity, R.id.serverIp));
        assertEquals(host, text(activity, R.id.serverName));
        assertEquals("Location: Localhost", text(activity, R.id.serverLocation));
        assertTrue(activity.logText.startsWith("IP Address: 127.0.0.1\nLocation: Localhost\n"));
    }

    @Test
    public void updateNoticeOnlyForANewerVersion() throws Exception {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        launchWithServerInfo();
        assertEquals(0, shadowOf(notifications).size());

        System.setProperty("devserver.version", "3.1");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixbevel.tethernet")), store);
        launchWithServerInfo();
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("New version of TetherNet is available!", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("market://details?id=com.ixbevel.tethernet",
                shadowOf(notice.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void serverDownLeavesLoadingAndToasts() throws Exception {
        DevServer.stop();
        MainActivity activity = launchWithServerInfo();

        assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());
        assertEquals("Loading..", text(activity, R.id.serverIp));
    }

    @Test
    public void replyWithoutAKeyIsAnUnexpectedError() throws Exception {
        System.clearProperty("devserver.location");
        MainActivity activity = launchWithServerInfo();

        assertEquals("Unexpected Error! Please contact the developer for support.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.logText, activity.logText.contains("JSONException: No value for location"));
        assertEquals("Loading..", text(activity, R.id.serverIp));
    }

    @Test
    public void sendDeliversTheInterfacesAndReportsFailure() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        MainActivity activity = launchWithServerInfo();

        AlertDialog dialog = send(activity);
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The interfaces has been sent"));
        Path kept = Paths.get(System.getProperty("devserver.received"), "5a1b2c3d4e5f6071.txt");
        assertEquals(shadowOf(dialog).getMessage().toString(), new String(Files.readAllBytes(kept), StandardCharsets.UTF_8));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5a1b2c3d4e5f6071", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        DevServer.stop();
        send(activity);
        runUntil(() -> "Unable to sent to developer.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to sent to developer.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens Show Interfaces and taps Send. */
    private static AlertDialog send(MainActivity activity) throws InterruptedException {
        menu(activity, "Show Interfaces");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
