/*
 * Serves as the main screen of a root-based tethering tool. The user picks an upstream (VPN, Wi-Fi
 * or mobile data) and a downstream (hotspot or USB), and the tether button then probes interface
 * names with ifconfig and reads the downstream address. It then writes iptables and ip rule/route
 * commands into a su shell so traffic from the downstream /24 subnet is forwarded and masqueraded
 * out through the upstream. The choices live in upstreamType and downstreamType; results pile up
 * in logText, which the Logs menu shows. onCreate also starts IpInfoTask, whose JSON reply fills
 * the server text views and can post an update notification.
 */
package com.ixbevel.tethernet;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The three upstream and two downstream selector buttons; each click swaps the icons within
     * its group so only the chosen one shows its selected drawable.
     */
    private ImageButton vpnButton, wifiButton, dataButton, hotspotTargetButton, usbButton;

    /**
     * The three server text views are filled by the IpInfoTask reply; serverIpText also shows the
     * interim "Loading.." text.
     */
    private TextView serverIpText;
    private TextView serverNameText;
    private TextView serverLocationText;
    private ImageView hotspotButton;
    private ImageView menuButton;
    private TextView tetherButtonText;
    /**
     * Shared by the hotspot and tether buttons; it fades the tapped view from full to 0.8 opacity.
     */
    private AlphaAnimation clickAnimation = new AlphaAnimation(1f, 0.8f);
    /**
     * Static and assigned near the end of onCreate, after the click listeners are attached; those
     * listeners only run after onCreate returns, so it is set by then.
     */
    private static Vibrator vibrator;
    /**
     * Holds the su process started in onCreate; nothing else in this class reads it after its
     * input is closed.
     */
    private Process rootProcess;
    /**
     * Cleared only when starting su throws in onCreate. A user who refuses the root prompt does
     * not cause an exception there, so this stays true in that case.
     */
    private boolean rootAvailable = true;
    private String publicIp;
    private String serverName;
    private String serverLocation;
    private String localIp;
    private String latestVersion;
    private AdView adView;
    /**
     * Grows for the life of the activity and is never cleared. The tether handler, the hotspot
     * toggle and the server lookup append to it, and showLogs displays it.
     */
    String logText = "";
    /**
     * Rebuilt by each showInterfaces call; the Copy button reads this field, not a local, so it
     * copies the text from the latest call.
     */
    private String interfaceText;
    /**
     * Defaults used until a selector button is tapped; only the tether handler reads them, by
     * exact string comparison.
     */
    private String upstreamType = "vpn", downstreamType = "hotspot";


    /**
     * Shows the accumulated log text as it stands at the moment of the call; later appends do not
     * update an open dialog.
     */
    private void showLogs() {
        (new AlertDialog.Builder(MainActivity.this))
                .setTitle("Logs")
                .setMessage(logText)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.info)
                .show();
    }

    /**
     * Runs ifconfig in a root shell and shows its combined output in a dialog. From there the text
     * can be sent as a query parameter with the device ANDROID_ID, or copied to the clipboard.
     */
    private void showInterfaces() {
        interfaceText = "";
        try {
            // Get root
            Process process = Runtime.getRuntime().exec("su");
            // Commands reach the su shell through its stdin. Writing "exit" and closing the stream
            // lets the shell end, so the read loops below reach end of stream.
            OutputStream os = process.getOutputStream();
            InputStream er = process.getErrorStream();
            InputStream is = process.getInputStream();

            // Execute command
            String command = "ifconfig\n";

            os.write(command.getBytes());

            // Closing stream
            command = "exit\n";
            os.write(command.getBytes());
            os.flush();
            os.close();

            //Get Output
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Standard output is read to its end first and standard error after it, so the dialog
            // lists any error lines below the normal output.
            String read = "";
            while ((read = br.readLine()) != null) {
                interfaceText += read + "\n";
                Log.d("[Output]", read);
            }
            br.close();

            //Get Error
            br = new BufferedReader(new InputStreamReader(er));
            read = "";
            while ((read = br.readLine()) != null) {
                interfaceText += read + "\n";
                Log.e("[Error]", read);
            }
            br.close();

            // Wait for root to execute
            process.waitFor();
            // Reached only after both streams are drained. Any exception from exec, I/O or the
            // encoding is caught at the bottom and only shows a toast.
            process.destroy();
            // Base64 turns the multi-line output into one token, and Uri.encode below escapes
            // characters such as '+', '/' and '=' so it survives as a query value.
            final String encoded = Base64.encodeToString(interfaceText.getBytes("UTF-8"), Base64.DEFAULT);

            (new AlertDialog.Builder(MainActivity.this))
                    .setTitle("Interfaces")
                    .setMessage(interfaceText)
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Replaces this thread's StrictMode policy with one that permits
                            // everything; it runs in a dialog click, so the replaced policy is
                            // that of the UI thread.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            // ANDROID_ID goes into the request as the reference code. On success
                            // it is also copied to the clipboard so the user can quote it.
                            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            String url = "https://www.devsite.example/interfaces.php?code="+android_id+"&interfaces="+Uri.encode(encoded);

                            // A GET request (method 0) with no body. Its listeners fire once the
                            // reply arrives; the click handler returns as soon as the request is
                            // queued.
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest(0, url, (JSONObject) null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("TetherNet", response.toString());
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Code", android_id);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getApplicationContext(), "The interfaces has been sent to developer. Kindly contact the developer with this Android ID as your reference: " + android_id + " **It is copied to your clipboard", Toast.LENGTH_LONG).show();
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed request only logs and shows a toast; the clipboard
                                    // is left unchanged.
                                    VolleyLog.d("", "Error: " + error.getMessage());
                                    Toast.makeText(getApplicationContext(), "Unable to sent to developer.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            AppController.getInstance().addToRequestQueue(jsObjRequest);
                        }
                    })
                    .setNeutralButton("Copy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Interfaces", interfaceText);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), "Text copied into clipboard", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.info)
                    .show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Unable to get interface data", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHelp() {
        (new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogTheme))
                .setTitle("Help & Guides")
                .setMessage("TetherNet allows you to share your VPN connection easily through hotspot or USB tethering. With just a single click, you can get everyone to be in the same VPN network without any hassle. However, ROOT IS REQUIRED for the app to work.\n\nInstructions:\n\n1. Tether your internet first either by Wifi or USB and get all the other devices connected. If it is \"Identifying..\", wait until it is properly connected before continue.\n2. Once it is connected, turn on your VPN.\n3. After that, you may share your connection using TetherNet.\n\n** Each time you reset the VPN, you must run the TetherNet again to share the connection.")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.info)
                .show();
    }

    private void showAbout() {
        (new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogTheme))
                .setTitle("About App")
                .setMessage("TetherNet (VPN Tethering)\n\nVersion 3.0\n(Updated on 8th May 2018)\n\nChange Logs:\n* New design\n* Support more devices\n* Added features to redirect connection at will (VPN sharing, Wifi Extender)\n* Improve support system")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.info)
                .show();
    }

    /**
     * Enables or disables Wi-Fi through WifiManager; toggleHotspot calls it with false before
     * changing the access point.
     */
    public void setWifiEnabled(boolean value) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); // Wifi manager object to perform network configuration operations
        wifiManager.setWifiEnabled(value);
    }

    /**
     * Reads access point state through a non-public WifiManager method found by reflection. Any
     * Throwable, such as the method being absent, is reported as false, so "not available" and
     * "off" look the same to callers.
     */
    public boolean isHotspotEnabled() {

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks for confirmation, then flips the access point state. Wi-Fi is turned off first, and the
     * new state is the opposite of what isHotspotEnabled reports at that moment.
     */
    public void toggleHotspot() {

        (new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogTheme))
                .setTitle("Toggle Hotspot")
                .setMessage("Proceed?")
                .setPositiveButton("Toggle", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The same Wi-Fi disable is issued again below when the hotspot is on.
                        setWifiEnabled(false);
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); // Wifi manager object to perform network configuration operations
                        try {

                            if (isHotspotEnabled()) {
                                wifiManager.setWifiEnabled(false);
                            }

                            // Looked up with getMethod, so only a public method matches; if it is
                            // missing, the catch shows the error toast and logs the exception
                            // text.
                            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                            // A null WifiConfiguration is passed as the first argument. The state
                            // is read again here, so if it reports on, this passes false and turns
                            // the hotspot off, and the other way round.
                            method.invoke(wifiManager, null, !isHotspotEnabled());

                            Toast.makeText(getApplicationContext(), "Hotspot toggled!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Unexpected Error! Please contact the developer for support.", Toast.LENGTH_LONG).show();
                            logText += e.toString() + "\n\n";
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Loads server details without blocking the UI. doInBackground only triggers the loading text
     * and queues a JSON request, and the listener on that request does all the real work, so
     * onPostExecute always gets null.
     */
    private class IpInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            // Show "Loading.." while the reply is pending
            publishProgress();
            // Fetch server data
            return fetchServerInfo(args);
        }

        /**
         * Returns null straight after queuing the request, without waiting for it. The response
         * listener, not this return value, sets the fields and views.
         */
        protected String fetchServerInfo(String... args) {

            // Relaxes the StrictMode policy of the thread running this method, which is the task's
            // background thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String url = "https://www.devsite.example/ip.php?tethernet";

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(0, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TetherNet", response.toString());

                            // The "name", "ip", "location" and "version" keys must all be present
                            // as strings. A missing key throws JSONException, which the catch
                            // turns into an error toast and a log entry; any fields already
                            // assigned keep their new values.
                            try {
                                serverName = response.getString("name");
                                publicIp = response.getString("ip");
                                serverLocation = response.getString("location");
                                latestVersion = response.getString("version");

                                logText += "IP Address: " + publicIp + "\n";
                                logText += "Location: " + serverLocation + "\n";

                                serverIpText.setText("IP Address: " + publicIp);
                                serverNameText.setText(serverName);
                                serverLocationText.setText("Location: " + serverLocation);

                                // Compare the version, if a newer version exists, show notification
                                float currentVersion = Float.parseFloat("3.0");
                                // Versions are compared as floats, so a reply of "3.1" (3.1 > 3.0)
                                // posts the notification and "3.0" does not. The version string
                                // must parse as a single float.
                                if (currentVersion < Float.parseFloat(latestVersion)) {
                                    // Create notification
                                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                    // Uses the market: scheme when some activity can open it, and
                                    // otherwise falls back to a web URL for the same package id.
                                    if (intent.resolveActivity(getPackageManager()) == null) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                    }

                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // Request code 0 and no flags; the pending intent opens the
                                    // store page chosen above.
                                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                    // The second setContentTitle call replaces the first, so the
                                    // notification shows the "New version" title.
                                    Notification notification = new Notification.Builder(getApplicationContext())
                                            .setContentIntent(pIntent)
                                            .setContentTitle("New Updates")
                                            .setContentText("Get the latest updates on PlayStore now.")
                                            .setContentTitle("New version of TetherNet is available!")
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .build();

                                    // Hide the notification after its selected
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    // Sound and vibration defaults are added to the built
                                    // notification, alongside auto-cancel so tapping it also
                                    // removes it.
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                                    // A fixed id of 0, so a later update notice replaces this one
                                    // rather than stacking.
                                    notificationManager.notify(0, notification);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Unexpected Error! Please contact the developer for support.", Toast.LENGTH_LONG).show();
                                logText += e.toString() + "\n\n";
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error leaves the server text at "Loading..", and this
                    // message shows only as a toast.
                    VolleyLog.d("", "Error: " + error.getMessage());
                    Toast.makeText(getApplicationContext(), "Unable to connect to server.", Toast.LENGTH_SHORT).show();
                }
            });

            AppController.getInstance().addToRequestQueue(jsObjRequest);
            return null;
        }

        /**
         * The args are ignored; publishProgress is called with none.
         */
        protected void showLoading(String... args) {
            serverIpText.setText("Loading..");
        }

        @Override
        protected void onProgressUpdate(String... args) {
            showLoading(args);
        }


        @Override
        protected void onPostExecute(String result) {
            onFetchDone(result);
        }

        /**
         * Left empty; the result passed in is always null because fetchServerInfo returns before
         * the reply.
         */
        protected void onFetchDone(String result) {
        }

    }

    /**
     * Ends this activity directly on Back.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        getSupportActionBar().hide();
        // Ads are set up first; the listener callbacks below are empty, so ad outcomes do not
        // affect the rest of the screen.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        // Get the root permission
        try {
            // The root shell is started once at launch to ask for root. The tether and interface
            // actions start their own su processes, so its input is closed and it ends.
            rootProcess = Runtime.getRuntime().exec("su");
            // Closing stdin gives the shell end of input, so it exits once it has started.
            rootProcess.getOutputStream().close();
        } catch (Exception e) {
            // Reached when starting su throws, typically when no su binary is present. The tether
            // button then does nothing.
            rootAvailable = false;
            Toast.makeText(getApplicationContext(), "Please allow TetherNet to access root!", Toast.LENGTH_LONG).show();
        }

        // Get all the buttons on the main page
        vpnButton = findViewById(R.id.btnFromVPN);
        wifiButton = findViewById(R.id.btnFromWifi);
        dataButton = findViewById(R.id.btnFromData);
        hotspotTargetButton = findViewById(R.id.btnToHotspot);
        usbButton = findViewById(R.id.btnToUSB);

        vpnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {

                // The upstream handlers below repeat this pattern: vibrate for 100 ms, mark one
                // icon selected, reset the other two and record the choice.
                vibrator.vibrate(100);
                vpnButton.setImageResource(R.drawable.ic_vpn_selected);
                wifiButton.setImageResource(R.drawable.ic_wifi);
                dataButton.setImageResource(R.drawable.ic_data);
                // The strings "vpn", "wifi" and "data" must match the checks in the tether handler
                // exactly; any other value leads to its final error branch.
                upstreamType = "vpn";

            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {

                vibrator.vibrate(100);
                vpnButton.setImageResource(R.drawable.ic_vpn);
                wifiButton.setImageResource(R.drawable.ic_wifi_selected);
                dataButton.setImageResource(R.drawable.ic_data);
                upstreamType = "wifi";

            }
        });

        dataButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {

                vibrator.vibrate(100);
                vpnButton.setImageResource(R.drawable.ic_vpn);
                wifiButton.setImageResource(R.drawable.ic_wifi);
                dataButton.setImageResource(R.drawable.ic_data_selected);
                upstreamType = "data";

            }
        });

        hotspotTargetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {

                vibrator.vibrate(100);
                hotspotTargetButton.setImageResource(R.drawable.ic_wifi_selected);
                usbButton.setImageResource(R.drawable.ic_usb);
                // "hotspot" and "usb" are the only downstream values the tether handler tests;
                // with any other value no interface is probed.
                downstreamType = "hotspot";

            }
        });

        usbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {

                vibrator.vibrate(100);
                hotspotTargetButton.setImageResource(R.drawable.ic_wifi);
                usbButton.setImageResource(R.drawable.ic_usb_selected);
                downstreamType = "usb";

            }
        });

        // Get the server profile
        serverIpText = findViewById(R.id.serverIp);
        serverNameText = findViewById(R.id.serverName);
        serverLocationText = findViewById(R.id.serverLocation);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Run the task to retrieve the server info
        new IpInfoTask().execute();

        hotspotButton = findViewById(R.id.btnHotspot);
        hotspotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {

                // Run the animation when button is pressed
                btn.startAnimation(clickAnimation);
                vibrator.vibrate(100);

                // Turn on / off the hotspot
                toggleHotspot();

            }
        });

        menuButton = findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {

                // The popup is themed through a wrapper around the application context, using the
                // popup menu style.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.popupMenuStyle);
                PopupMenu popup = new PopupMenu(wrapper, btn);
                popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Items are matched by their visible title, so these strings must stay
                        // identical to the titles in the menu resource. An item that matches none
                        // of them does nothing but is still reported as handled.
                        if (item.getTitle().equals("Help")) {
                            // Show the guide to use the app
                            showHelp();
                        } else if (item.getTitle().equals("Show Interfaces")) {
                            // Show the Interfaces
                            showInterfaces();
                        } else if (item.getTitle().equals("About")) {
                            // Show the dialog regarding about the app
                            showAbout();
                        } else if (item.getTitle().equals("Show Logs")) {
                            // Show the dialog regarding about the logs
                            showLogs();
                        } else if (item.getTitle().equals("Contact Us")) {
                            // Contact us
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            // ACTION_SENDTO with a mailto URI is handled only by email apps.
                            // startActivity throws if none is installed, and nothing here catches
                            // that.
                            emailIntent.setData(Uri.parse("mailto:support@devsite.example"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inquiry on TetherNet");
                            startActivity(emailIntent);
                        }

                        return true;
                    }
                });

                popup.show();

            }
        });

        // The actual function of the app to allow tethering
        tetherButtonText = findViewById(R.id.btn_tether_hotspot);
        tetherButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

                // Animate the button and apply vibration
                btn.startAnimation(clickAnimation);
                vibrator.vibrate(100);

                // Check if root is available
                if (rootAvailable) {
                    // Every step below runs on the UI thread inside one try. Any exception,
                    // including a failed parse of the address, ends here with a generic toast and
                    // the exception text in the log.
                    try {

                        // Step 1: check interface (wlan0 / ap0 / softap0 / rndis0 / usb0 / rmnet0)
                        String downstreamInterface = "";
                        // Hold the first stderr line of each probe, in probe order, so a failed
                        // detection can log why each candidate was rejected.
                        String interfaceErrorMsg1 = "";
                        String interfaceErrorMsg2 = "";
                        String interfaceErrorMsg3 = "";
                        // From Hotspot
                        if (downstreamType.equals("hotspot")) {
                            // With a Wi-Fi upstream, softap0 is not probed; ap0 is tried first and
                            // then wlan0.
                            if (upstreamType.equals("wifi")) {
                                // Interface: wlan0, ap0
                                Process p = Runtime.getRuntime().exec("ifconfig ap0");
                                // Each probe runs ifconfig without root and reads only its first
                                // stderr line. A null line, meaning stderr closed with no output,
                                // is taken to mean the interface exists. readLine blocks until the
                                // process writes an error line or ends.
                                BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                String s = inStream.readLine();
                                interfaceErrorMsg1 = s;

                                if (s == null) {
                                    // The first interface that exists wins: ap0 here, then wlan0.
                                    // If neither exists, downstreamInterface stays empty.
                                    downstreamInterface = "ap0";
                                } else {
                                    p = Runtime.getRuntime().exec("ifconfig wlan0");
                                    inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                    s = inStream.readLine();
                                    interfaceErrorMsg2 = s;

                                    if (s == null) {
                                        downstreamInterface = "wlan0";
                                    }
                                }
                            } else {
                                // Interface: ap0, softap0, wlan0
                                Process p = Runtime.getRuntime().exec("ifconfig ap0");
                                // With a VPN or mobile data upstream, the hotspot may appear as
                                // ap0, softap0 or wlan0, tried in that order.
                                BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                String s = inStream.readLine();
                                interfaceErrorMsg1 = s;

                                if (s == null) {
                                    downstreamInterface = "ap0";
                                } else {
                                    p = Runtime.getRuntime().exec("ifconfig softap0");
                                    inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                    s = inStream.readLine();
                                    interfaceErrorMsg2 = s;

                                    if (s == null) {
                                        downstreamInterface = "softap0";
                                    } else {
                                        p = Runtime.getRuntime().exec("ifconfig wlan0");
                                        inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                        s = inStream.readLine();
                                        interfaceErrorMsg3 = s;

                                        if (s == null) {
                                            downstreamInterface = "wlan0";
                                        }
                                    }
                                }
                            }

                        } else if (downstreamType.equals("usb")) { // From USB
                            // Interface: usb0, rndis0, rmnet0
                            Process p = Runtime.getRuntime().exec("ifconfig rndis0");
                            // USB tethering is detected in the order rndis0, usb0, rmnet0; only
                            // the first interface that exists is used.
                            BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String s = inStream.readLine();
                            interfaceErrorMsg1 = s;

                            if (s == null) {
                                downstreamInterface = "rndis0";
                            } else {
                                p = Runtime.getRuntime().exec("ifconfig usb0");
                                inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                s = inStream.readLine();
                                interfaceErrorMsg2 = s;

                                if (s == null) {
                                    downstreamInterface = "usb0";
                                } else {
                                    p = Runtime.getRuntime().exec("ifconfig rmnet0");
                                    inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                    s = inStream.readLine();
                                    interfaceErrorMsg3 = s;

                                    if (s == null) {
                                        downstreamInterface = "rmnet0";
                                    }
                                }
                            }
                        }

                        // Check the IP Address of the downstream interface
                        // e.g. inet 192.168.42.1/24 brd 192.168.42.255 scope global ap0
                        CommandRunner runner = new CommandRunner();
                        // Runs before the empty-interface check below. With no interface found,
                        // the command has no interface name, and any exception from parsing its
                        // output goes to the outer catch.
                        String ipaddr_result = runner.run("ip addr show " + downstreamInterface);

                        localIp = ipaddr_result.split("inet")[1].split("/24")[0];
                        String[] ipaddr = localIp.split("\\.");
                        localIp = ipaddr[0] + "." + ipaddr[1] + "." + ipaddr[2] + ".0";

                        logText += "Local IP Address: " + localIp + "\n";

                        // Log the interface being shared
                        if (downstreamInterface.equals("ap0")) {
                            logText += "Shared On: AP Hotspot\n";
                        } else if (downstreamInterface.equals("softap0")) {
                            logText += "Shared On: Soft AP Hotspot\n";
                        } else if (downstreamInterface.equals("wlan0")) {
                            logText += "Shared On: WLAN Hotspot\n";
                        } else if (downstreamInterface.equals("rndis0")) {
                            logText += "Shared On: USB Tether\n";
                        } else if (downstreamInterface.equals("rmnet0")) {
                            logText += "Shared On: USB Connection\n";
                        } else if (downstreamInterface.equals("usb0")) {
                            logText += "Shared On: USB\n";
                        } else {
                            // Reached only when no downstream candidate exists. The three stderr
                            // lines are logged, and null shows for any probe that did not run.
                            logText += "--\nConfiguration Error: No tethering enabled or framework problem\n";
                            logText += "--\nError Message:\n";
                            logText += interfaceErrorMsg1 + "\n" + interfaceErrorMsg2 + "\n" + interfaceErrorMsg3 + "\n";
                            Toast.makeText(getApplicationContext(), "Sorry! Please check your tether settings! Please ask admin for help at support@devsite.example", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Step 2: check internet connection (openvpn / pptp / wlan0 / rmnet_data0)
                        String upstreamInterface = "";
                        // Both tun0 and ppp0 are probed, but tun0 wins when both exist; if neither
                        // exists, the tap stops before any routing change.
                        if (upstreamType.equals("vpn")) {
                            // Interface: tun0, ppp0
                            Process p = Runtime.getRuntime().exec("ifconfig tun0");
                            BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String s = inStream.readLine();
                            boolean isOpenVPN = s == null;

                            p = Runtime.getRuntime().exec("ifconfig ppp0");
                            inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            s = inStream.readLine();
                            boolean isPPTP = s == null;

                            if (isOpenVPN) {
                                upstreamInterface = "tun0";
                                logText += "VPN Type: OpenVPN\n";
                            } else if (isPPTP) {
                                upstreamInterface = "ppp0";
                                logText += "VPN Type: PPTP\n";
                            } else {
                                logText += "--\nConfiguration Error: VPN not connected\n";
                                Toast.makeText(getApplicationContext(), "Please connect to VPN first!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (upstreamType.equals("wifi")) {
                            // wlan0 existing counts as "on Wi-Fi"; the probe checks only that the
                            // interface is present, not that it has a connection.
                            Process p = Runtime.getRuntime().exec("ifconfig wlan0");
                            BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String s = inStream.readLine();
                            boolean isOnWifi = s == null;

                            if (isOnWifi) {
                                upstreamInterface = "wlan0";
                                logText += "Internet: Wifi\n";
                            } else {
                                logText += "--\nConfiguration Error: Wifi not connected\n";
                                Toast.makeText(getApplicationContext(), "Please connect to wifi first!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (upstreamType.equals("data")) {
                            // rmnet_data0 is the only mobile data interface checked.
                            Process p = Runtime.getRuntime().exec("ifconfig rmnet_data0");
                            BufferedReader inStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String s = inStream.readLine();
                            boolean isOnMobileData = s == null;

                            if (isOnMobileData) {
                                upstreamInterface = "rmnet_data0";
                                logText += "Internet: Mobile Data\n";
                            } else {
                                logText += "--\nConfiguration Error: Mobile data not connected\n";
                                Toast.makeText(getApplicationContext(), "Please connect to mobile data first!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            logText += "--\nConfiguration Error: No internet connected or framework problem\n";
                            Toast.makeText(getApplicationContext(), "Sorry! Please check your internet settings! Please ask admin for help at support@devsite.example", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Step 3: linking interface (ap0 / rndis0 / wlan0 / usb0 >> openvpn / pptp / wlan0)
                        logText += "Configuration Error: None\n";
                        // All routing commands go to one su shell through stdin, one line each,
                        // and are run in order once the shell reads them. The flush after each
                        // write pushes the line into the pipe.
                        Process process = Runtime.getRuntime().exec("su");
                        DataOutputStream os = new DataOutputStream(process.getOutputStream());
                        // Empties the FORWARD filter chain and the nat POSTROUTING chain, so rules
                        // from earlier runs or other tools in those chains are removed before the
                        // catch-all rules are added.
                        os.writeBytes("iptables -t filter -F FORWARD\n");
                        os.flush();
                        os.writeBytes("iptables -t nat -F POSTROUTING\n");
                        os.flush();
                        // Accepts all forwarded packets and masquerades all outgoing ones, so
                        // downstream clients leave with the upstream interface's address.
                        os.writeBytes("iptables -t filter -I FORWARD -j ACCEPT\n");
                        os.flush();
                        os.writeBytes("iptables -t nat -I POSTROUTING -j MASQUERADE\n");
                        os.flush();
                        // Sends traffic from the downstream subnet to routing table 61. The routes
                        // below must use the same table number. Each tap adds this rule again.
                        os.writeBytes("ip rule add from " + localIp + "/24 lookup 61\n");
                        os.flush();
                        // The route is bound to the upstream interface name as it exists now. This
                        // is why the help text says to run the app again after the VPN is reset.
                        // "replace" overwrites the routes of an earlier tap, so a new upstream or
                        // downstream takes over instead of failing against the old route.
                        os.writeBytes("ip route replace default dev " + upstreamInterface + " scope link table 61\n");
                        os.flush();
                        // Keeps the downstream subnet and broadcast traffic on the downstream
                        // interface within table 61, so replies to clients are not sent out
                        // through the upstream default route.
                        os.writeBytes("ip route replace " + localIp + "/24 dev " + downstreamInterface + " scope link table 61\n");
                        os.flush();
                        os.writeBytes("ip route replace broadcast 255.255.255.255 dev " + downstreamInterface + " scope link table 61\n");
                        os.flush();
                        // PREROUTING is not flushed above, so each tap appends another copy of
                        // this rule. It sends every UDP packet to port 53 to the fixed address
                        // given.
                        os.writeBytes("iptables -t nat -A PREROUTING -p udp --dport 53 -j DNAT --to 8.8.8.8\n");
                        os.flush();
                        os.writeBytes("exit\n");
                        os.flush();
                        // Waits for the shell to exit after "exit". The exit status is not
                        // checked, so "Completed" is logged even if a command inside the shell
                        // failed.
                        process.waitFor();

                        logText += "Routing status: Completed\n\n";
                        Toast toast;
                        // Maps the chosen downstream interface to its confirmation message. Every
                        // value that reaches this point has a match, because unknown interfaces
                        // returned earlier.
                        if (downstreamInterface.equals("ap0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through AP Hotspot", Toast.LENGTH_SHORT);
                        } else if (downstreamInterface.equals("softap0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through Soft AP Hotspot", Toast.LENGTH_SHORT);
                        } else if (downstreamInterface.equals("wlan0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through WLAN Hotspot", Toast.LENGTH_SHORT);
                        } else if (downstreamInterface.equals("rndis0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through USB Tether", Toast.LENGTH_SHORT);
                        } else if (downstreamInterface.equals("usb0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through USB", Toast.LENGTH_SHORT);
                        } else if (downstreamInterface.equals("rmnet0")) {
                            toast = Toast.makeText(getApplicationContext(), "Connection share through USB Connection", Toast.LENGTH_SHORT);
                        } else {
                            return;
                        }

                        toast.show();
                    } catch (Exception e) {
                        // Also catches failures after routing has begun, such as an interrupted
                        // wait, so some commands may already have run when this message shows.
                        Toast.makeText(getApplicationContext(), "Unexpected Error! Please contact the developer for support.", Toast.LENGTH_LONG).show();
                        logText += e.toString() + "\n\n";
                    }
                }
            }
        });

    }
}
