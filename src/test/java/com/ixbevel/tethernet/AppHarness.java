package com.ixbevel.tethernet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import devsite.DevServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * What every test of the app shares: the phone's state on the device stand-in, the server
 * stand-in up, and MainActivity started as the launcher starts it.
 */
abstract class AppHarness {

    static final Path DEVICE_STATE = Paths.get(System.getenv("DEVICE_STATE"));
    static final Path DEVICE_LOG = Paths.get(System.getenv("DEVICE_LOG"));
    static final Path DEVICE_ROUTES = Paths.get(System.getenv("DEVICE_ROUTES"));

    @Before
    public void phoneAndServerUp() throws Exception {
        phone("ap0 192.168.43.1/24", "tun0 10.8.0.2/24");
        DevServer.start();
    }

    @After
    public void serverSettingsBack() {
        System.setProperty("devserver.location", "Localhost");
        System.setProperty("devserver.version", "3.0");
    }

    /** Sets the interfaces that are up on the phone, and forgets the commands and routes it got. */
    static void phone(String... interfaces) throws IOException {
        Files.createDirectories(DEVICE_STATE.getParent());
        Files.write(DEVICE_STATE, String.join("\n", interfaces).getBytes(StandardCharsets.UTF_8));
        Files.deleteIfExists(DEVICE_LOG);
        Files.deleteIfExists(DEVICE_ROUTES);
    }

    /** The commands that reached the phone's ip and iptables, one a line. */
    static String deviceCommands() throws IOException {
        return Files.exists(DEVICE_LOG) ? new String(Files.readAllBytes(DEVICE_LOG), StandardCharsets.UTF_8) : "";
    }

    static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends MainActivity> activity = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Launches and runs the main looper until the server info has arrived or failed. */
    static MainActivity launchWithServerInfo() throws Exception {
        MainActivity activity = launch();
        runUntil(() -> activity.logText.contains("IP Address:") || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    /** Runs the main looper, as the phone would, until the condition holds or ten seconds pass. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Opens the popup menu from the menu button and taps the item with this title. */
    static void menu(MainActivity activity, String title) {
        activity.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
