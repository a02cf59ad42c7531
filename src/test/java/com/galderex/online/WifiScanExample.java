package com.galderex.online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Starts the app with Robolectric as the Android host and plays the web page's part of Cordova's
 * bridge. Run it with mvn test -Dtest=WifiScanExample and its inputs: -Dactions (the actions to
 * call, in order), -Dgps and -Dwifi (on or off), -Dip (the phone's Wi-Fi address).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanExample {

    /** The web page's side of the bridge, on the WebView that MainActivity shows. */
    static class Page {
        final ExposedJsApi bridge;
        final int secret;
        int calls;

        Page(Activity activity) {
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            JsPromptResult handshake = new JsPromptResult(result -> { });
            webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", handshake);
            secret = Integer.parseInt(handshake.getStringResult());
        }

        /** Calls a WifiScan action and returns the messages that the page gets at once. */
        String exec(String action) throws Exception {
            String reply = bridge.exec(secret, "WifiScan", action, "WifiScan" + ++calls, "[]");
            return (reply == null ? "" : reply) + messages();
        }

        /** Waits for a reply that comes later, idling the main looper that the plugin posts it to. */
        String await() throws Exception {
            String reply = "";
            for (long end = System.currentTimeMillis() + 60000; reply.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                reply = messages();
            }
            return reply;
        }

        private String messages() throws Exception {
            String messages = bridge.retrieveJsMessages(secret, false);
            return messages == null ? "" : messages;
        }
    }

    /** Sets what the phone's system reports: GPS, Wi-Fi and the Wi-Fi address. */
    static void phone(Context context, boolean gps, boolean wifi, String ip) throws Exception {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(wifi);
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setNetworkId(1).build());
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /** Plays the system: tells each registered NetworkCallback that a Wi-Fi network is available. */
    static Network wifiAvailable(ConnectivityManager connectivityManager) {
        Network wifi = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            callback.onAvailable(wifi);
        }
        return wifi;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone(activity, !"off".equals(System.getProperty("gps")), !"off".equals(System.getProperty("wifi")), System.getProperty("ip", "127.77.0.1"));
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Page page = new Page(activity);
        for (String action : System.getProperty("actions", "checkLocation,forceUseWifi,removeForceUseWifi").split(",")) {
            String reply = page.exec(action);
            if (action.equals("getDevices") && reply.isEmpty()) {
                reply = page.await();
            }
            System.out.println(action + " -> " + reply);
            if (action.equals("forceUseWifi")) {
                wifiAvailable(connectivityManager);
            }
            if (action.equals("forceUseWifi") || action.equals("removeForceUseWifi")) {
                System.out.println("  process bound to network: " + connectivityManager.getBoundNetworkForProcess());
            }
        }
    }
}
