package com.ixbevel.tethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tether button on the device stand-in, and Show Interfaces. */
@RunWith(RobolectricTestRunner.class)
public class TetherTest extends AppHarness {

    @Test
    public void vpnIsSharedOverTheHotspot() throws Exception {
        MainActivity activity = launchWithServerInfo();

        activity.findViewById(R.id.btn_tether_hotspot).performClick();

        assertEquals("Connection share through AP Hotspot", ShadowToast.getTextOfLatestToast());
        String commands = deviceCommands();
        assertTrue(commands, commands.contains("iptables -t nat -I POSTROUTING -j MASQUERADE\n"));
        assertTrue(commands, commands.contains("ip rule add from 192.168.43.0/24 lookup 61\n"));
        assertTrue(commands, commands.contains("ip route replace default dev tun0 scope link table 61\n"));
        assertTrue(commands, commands.contains("ip route replace 192.168.43.0/24 dev ap0 scope link table 61\n"));
        assertTrue(activity.logText, activity.logText.contains("Shared On: AP Hotspot\nVPN Type: OpenVPN\n"));
        assertTrue(activity.logText, activity.logText.contains("Routing status: Completed"));
    }

    @Test
    public void tetheringAgainAfterSwitchingUpstreamMovesTheDefaultRoute() throws Exception {
        phone("ap0 192.168.43.1/24", "tun0 10.8.0.2/24", "wlan0 192.168.1.5/24");
        MainActivity activity = launchWithServerInfo();
        activity.findViewById(R.id.btn_tether_hotspot).performClick();

        activity.findViewById(R.id.btnFromWifi).performClick();
        activity.findViewById(R.id.btn_tether_hotspot).performClick();

        String routes = new String(Files.readAllBytes(DEVICE_ROUTES), StandardCharsets.UTF_8);
        assertTrue(routes, routes.contains("default dev wlan0 scope link table 61\n"));
        assertFalse(routes, routes.contains("dev tun0"));
    }

    @Test
    public void noDownstreamInterfaceSendsNothing() throws Exception {
        phone("tun0 10.8.0.2/24");
        MainActivity activity = launchWithServerInfo();

        activity.findViewById(R.id.btn_tether_hotspot).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry! Please check your tether settings!"));
        assertTrue(activity.logText.contains("Configuration Error: No tethering enabled"));
        assertTrue(activity.logText, activity.logText.contains(
                "ifconfig: ap0: No such device\nifconfig: softap0: No such device\nifconfig: wlan0: No such device\n"));
        assertEquals("", deviceCommands());
    }

    @Test
    public void missingUpstreamSendsNothing() throws Exception {
        phone("ap0 192.168.43.1/24");
        MainActivity activity = launchWithServerInfo();

        activity.findViewById(R.id.btn_tether_hotspot).performClick();
        assertEquals("Please connect to VPN first!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnFromData).performClick();
        activity.findViewById(R.id.btn_tether_hotspot).performClick();
        assertEquals("Please connect to mobile data first!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.logText.contains("Configuration Error: Mobile data not connected"));
        assertEquals("", deviceCommands());
    }

    @Test
    public void probeOrderChoosesUsbAndWifiInterfaces() throws Exception {
        phone("usb0 192.168.42.1/24", "rmnet0 10.0.0.1/24", "wlan0 192.168.1.5/24");
        MainActivity activity = launchWithServerInfo();

        activity.findViewById(R.id.btnFromWifi).performClick();
        activity.findViewById(R.id.btnToUSB).performClick();
        activity.findViewById(R.id.btn_tether_hotspot).performClick();

        assertEquals("Connection share through USB", ShadowToast.getTextOfLatestToast());
        String commands = deviceCommands();
        assertTrue(commands, commands.contains("ip route replace default dev wlan0 scope link table 61\n"));
        assertTrue(commands, commands.contains("ip route replace 192.168.42.0/24 dev usb0 scope link table 61\n"));
        assertTrue(activity.logText.contains("Shared On: USB\nInternet: Wifi\n"));
    }

    @Test
    public void showInterfacesListsIfconfigAndCopiesIt() throws Exception {
        MainActivity activity = launchWithServerInfo();

        menu(activity, "Show Interfaces");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        assertTrue(shown, shown.contains("ap0: flags=UP,RUNNING\n        inet 192.168.43.1/24\n"));
        assertTrue(shown, shown.contains("tun0: flags=UP,RUNNING"));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied into clipboard", ShadowToast.getTextOfLatestToast());
    }
}
