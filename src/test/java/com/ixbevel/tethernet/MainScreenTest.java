package com.ixbevel.tethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, the upstream and downstream choices, the menu, the hotspot toggle and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {

    @Test
    public void startShowsTheMainScreenWithoutActionBar() throws Exception {
        MainActivity activity = launchWithServerInfo();

        assertFalse(activity.getSupportActionBar().isShowing());
        for (int id : new int[] {R.id.btnFromVPN, R.id.btnFromWifi, R.id.btnFromData, R.id.btnToHotspot,
                R.id.btnToUSB, R.id.btnHotspot, R.id.btnMenu, R.id.adView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Tether", text(activity, R.id.btn_tether_hotspot));
    }

    @Test
    public void chosenUpstreamAndDownstreamShowTheirSelectedIcon() throws Exception {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnFromData).performClick();
        assertIcon(activity, R.id.btnFromVPN, R.drawable.ic_vpn);
        assertIcon(activity, R.id.btnFromWifi, R.drawable.ic_wifi);
        assertIcon(activity, R.id.btnFromData, R.drawable.ic_data_selected);
        activity.findViewById(R.id.btnFromWifi).performClick();
        assertIcon(activity, R.id.btnFromWifi, R.drawable.ic_wifi_selected);
        assertIcon(activity, R.id.btnFromData, R.drawable.ic_data);

        activity.findViewById(R.id.btnToUSB).performClick();
        assertIcon(activity, R.id.btnToHotspot, R.drawable.ic_wifi);
        assertIcon(activity, R.id.btnToUSB, R.drawable.ic_usb_selected);
        activity.findViewById(R.id.btnToHotspot).performClick();
        assertIcon(activity, R.id.btnToHotspot, R.drawable.ic_wifi_selected);
        assertIcon(activity, R.id.btnToUSB, R.drawable.ic_usb);
    }

    @Test
    public void menuOpensHelpAboutLogsAndContact() throws Exception {
        MainActivity activity = launchWithServerInfo();

        menu(activity, "Help");
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("TetherNet allows you to share"));
        menu(activity, "About");
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("TetherNet (VPN Tethering)"));

        menu(activity, "Show Logs");
        AlertDialog logs = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(logs.isShowing());
        assertEquals(activity.logText, shadowOf(logs).getMessage().toString());
        assertTrue(activity.logText.contains("IP Address: 127.0.0.1"));

        menu(activity, "Contact Us");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@devsite.example", mail.getDataString());
        assertEquals("Inquiry on TetherNet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hotspotToggleAsksThenEndsInTheHostsAnswer() throws Exception {
        MainActivity activity = launchWithServerInfo();

        activity.findViewById(R.id.btnHotspot).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Proceed?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());

        activity.findViewById(R.id.btnHotspot).performClick();
        confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unexpected Error! Please contact the developer for support.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.logText.contains("NoSuchMethodException"));
    }

    @Test
    public void backClosesTheActivity() throws Exception {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static String message(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertIcon(MainActivity activity, int button, int icon) {
        assertEquals(icon, shadowOf(((ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId());
    }
}
