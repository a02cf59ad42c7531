/*
 * Drives the WifiScan plugin as the web page does, through MainActivity and Cordova's bridge,
 * using WifiScanExample's Page and its helpers that set the phone's GPS, Wi-Fi and address. Each
 * test starts a fresh activity with GPS and Wi-Fi on and address PHONE, then opens the bridge, and
 * later phone calls change that state mid-test. In each reply, the callback id (WifiScan1,
 * WifiScan2 and so on) counts this page's calls.
 */
package com.galderex.online;

import static com.galderex.online.WifiScanExample.phone;
import static com.galderex.online.WifiScanExample.wifiAvailable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WifiScan plugin's actions, called as the web page calls them, through MainActivity and Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    /**
     * A loopback address, so the scanned neighbours .2 and .3 are local to this machine.
     */
    private static final String PHONE = "127.77.0.1";

    private MainActivity activity;
    private WifiScanExample.Page page;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone(activity, true, true, PHONE);
        page = new WifiScanExample.Page(activity);
    }

    @Test
    public void checkLocationAnswersOkWithGpsOnAndKoWithGpsOff() throws Exception {
        // The leading number is the length of the rest: S01(3) + space + WifiScan1(9) + space +
        // sOK(3) = 17.
        assertEquals("17 S01 WifiScan1 sOK", page.exec("checkLocation"));
        phone(activity, false, true, PHONE);
        // Turning GPS off between calls flips the answer, and the id is WifiScan2 because the page
        // counts every exec.
        assertEquals("17 S01 WifiScan2 sKO", page.exec("checkLocation"));
    }

    @Test
    public void unknownActionGetsTheInvalidActionReply() throws Exception {
        assertEquals("29 F07 WifiScan1 sInvalid action", page.exec("scan"));
    }

    @Test
    public void forceUseWifiBindsTheProcessOnceWifiIsAvailableAndRemoveForceUseWifiUnbindsIt() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        page.exec("forceUseWifi");
        // forceUseWifi only registers a callback, and nothing is bound until the system reports
        // Wi-Fi.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        assertNull(connectivityManager.getBoundNetworkForProcess());

        Network wifi = wifiAvailable(connectivityManager);
        assertEquals(wifi, connectivityManager.getBoundNetworkForProcess());
        // Binding happens inside onAvailable, which also unregisters the callback, so the list is
        // empty again.
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());

        page.exec("removeForceUseWifi");
        assertNull(connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void getDevicesListsTheHostsThatAnswer200OkButThePhone() throws Exception {
        assertNotNull("no interface holds " + PHONE + ": run stubs/lan.sh as root first",
                NetworkInterface.getByInetAddress(InetAddress.getByName(PHONE)));
        // Counting sockets before and after shows that the probes close every socket they open.
        int sockets = openSockets();
        // getDevices answers nothing at once, and the list arrives later on the main looper, which
        // await idles.
        assertEquals("", page.exec("getDevices"));
        String reply = page.await();
        assertEquals("sockets left open by the probes", sockets, openSockets());
        // The length prefix varies with the list, so the match starts after the first space.
        assertTrue(reply, reply.startsWith("S01 WifiScan1 [", reply.indexOf(' ') + 1));

        JSONArray devices = new JSONArray(reply.substring(reply.indexOf('[')));
        Map<String, String> macs = new TreeMap<>();
        for (int i = 0; i < devices.length(); i++) {
            macs.put(devices.getJSONObject(i).getString("ip"), devices.getJSONObject(i).getString("mac"));
        }
        // TreeMap orders by IP so the text is stable; the phone itself is left out and .3 is
        // listed with an empty MAC.
        assertEquals("{127.77.0.2=02:00:00:00:00:02, 127.77.0.3=}", macs.toString());
    }

    @Test
    public void getDevicesFailsWithWifiOffOrNotAssociatedOrWithoutTheSubnet() throws Exception {
        phone(activity, true, false, PHONE);
        // Wi-Fi off gives a failure with an empty string payload: 15 = F09(3) + 1 + WifiScan1(9) +
        // 1 + s(1).
        assertEquals("15 F09 WifiScan1 s", page.exec("getDevices"));

        phone(activity, true, true, PHONE);
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo reports network id -1 when not associated with any network.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setNetworkId(-1).build());
        assertEquals("15 F09 WifiScan2 s", page.exec("getDevices"));

        // No interface holds this address, so the subnet's prefix length is unknown. The call runs
        // on a pool thread, as on Cordova's bridge thread, so that a runaway scan fails the wait.
        phone(activity, true, true, "127.77.0.9");
        assertEquals("15 F09 WifiScan3 s", ForkJoinPool.commonPool().submit(() -> page.exec("getDevices")).get(10, TimeUnit.SECONDS));
    }

    private static int openSockets() throws IOException {
        int sockets = 0;
        // Reads this process's descriptor table under /proc, so it works only on Linux, where each
        // socket descriptor links to a name starting with socket:.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                if (Files.readSymbolicLink(fd).toString().startsWith("socket:")) {
                    sockets++;
                }
            }
        }
        return sockets;
    }
}
