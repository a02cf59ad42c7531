/*
 * Scans the local Wi-Fi subnet for hosts that answer an HTTP request on port 80 and returns their
 * addresses to JavaScript; it can also bind the process to Wi-Fi or report whether GPS is on. The
 * getDevices action works out the subnet from the DHCP address and the interface prefix, queues
 * one CheckThread per host on a ten-thread pool, and tracks unfinished probes in pendingChecks.
 * Each probe that gets a 200 OK records its address and its ARP-cache MAC in ipMac. Whichever side
 * finds pendingChecks empty calls callbackJs, which builds the JSON list from ipMac and sends it
 * on the UI thread through the saved callback.
 */
package com.garnonia.plugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin entry point. The fields below hold the state of the most recent getDevices call,
 * and its probe threads read them.
 */
public class WifiScan extends CordovaPlugin {
    /**
     * Callback of the latest getDevices request. callbackJs answers through whatever this holds
     * when its UI-thread Runnable runs.
     */
    public CallbackContext cb;
    /**
     * These are the addresses still being probed, keyed by byte[] reference. An entry is removed
     * only through the array that was stored. While probes are still being queued, the plugin
     * itself is a key too.
     */
    public ConcurrentHashMap pendingChecks = null;
    /**
     * Hosts that answered 200 OK, mapped to their MAC from the ARP cache, or to an empty string
     * when none was found.
     */
    public ConcurrentHashMap<InetAddress, String> ipMac = null;
    /**
     * The device's own dotted address, which callbackJs uses to leave the phone out of the list.
     * It is null if the conversion failed.
     */
    public String myIp;

    /**
     * Probes one IPv4 address given as raw bytes. This same array instance is the key it removes
     * from pendingChecks when it is done.
     */
    public class CheckThread implements Runnable {
        byte[] addr;

        public CheckThread(byte[] addr) {
            this.addr = addr;
        }

        public void run() {
            InetAddress address = null;
            try {
                // A failure here is only logged. The finally block below still clears this probe's
                // entry whatever happens.
                address = InetAddress.getByAddress(this.addr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try (Socket soc = new Socket()) {
                // Both timeouts are 800 ms. The read loop below ends only when the server closes
                // the connection, which the request asks for. A read timeout jumps to the catch,
                // and that host is not recorded.
                soc.connect(new InetSocketAddress(address, 80), 800);
                soc.setSoTimeout(800);
                String response = "";
                // Read once the connect has succeeded. getMacFromArpCache returns null when the
                // host has no matching entry.
                String mac = getMacFromArpCache(address.getHostAddress());
                OutputStream theOutput = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(theOutput, false);
                pw.print("GET / HTTP/1.1\r\n");
                pw.print("Host: " + address.getHostAddress() + "\r\n");
                pw.print("Connection: close\r\n");
                pw.print("Accept: text/plain, text/html, text/*\r\n");
                pw.print("\r\n");
                pw.flush();
                InputStream in = soc.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                // Lines are joined without separators. Only the presence of the status text
                // matters afterwards.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                // A host counts when "200 OK" appears anywhere in the reply, as in a status line
                // "HTTP/1.1 200 OK". Other statuses, such as a 404, are not recorded.
                if (response != null && response.contains("200 OK")) {
                    // A missing MAC becomes an empty string because ConcurrentHashMap rejects null
                    // values.
                    if (mac == null) {
                        mac = "";
                    }
                    if (ipMac != null)
                        ipMac.put(address,mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                pendingChecks.remove(addr);
                // Whichever probe empties the map sends the result. While execute still holds its
                // own entry, no probe can do so.
                if(pendingChecks.isEmpty()){
                    callbackJs();
                }
            }
        }
    }

    /**
     * Dispatches by action name. It returns true for the four known actions and false otherwise,
     * and Cordova treats false as an unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if(action.equals("getDevices")) {
            Log.v("cp","GET DEVICES");
            // Without Wi-Fi enabled and joined to a network there is no subnet to scan, so the
            // request fails with an empty error.
            if(checkWifiOnAndConnected(cordova.getActivity())) {
                cb = callbackContext;
                pendingChecks = new ConcurrentHashMap<>();
                ipMac = new ConcurrentHashMap<>();
                // At most ten probes run at once, so a /24 subnet's 255 probes run in about 26
                // batches.
                ExecutorService executor = Executors.newFixedThreadPool(10);
                WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    int ip = dhcpInfo.ipAddress;
                    // On a little-endian device the int is byte-reversed so the first octet sits
                    // in the top byte, as the mask arithmetic and BigInteger conversions below
                    // expect.
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        ip = Integer.reverseBytes(dhcpInfo.ipAddress);
                    }
                    // The int is turned back into bytes only to get the device's own dotted
                    // address for myIp.
                    byte[] myIpBytes = BigInteger.valueOf(ip).toByteArray();
                    try {
                        myIp = InetAddress.getByAddress(myIpBytes).getHostAddress();
                    } catch (UnknownHostException e) {
                        myIp = null;
                    }
                    Log.v("cp", "MY IP " + myIp);
                    int prefix = getIpv4Netmask(ip);
                    if (prefix == 0) {
                        // The interface lookup failed, so the subnet to probe is unknown.
                        callbackContext.error("");
                        return true;
                    }
                    int mask = 0;
                    //Generazione dalla net mask da prefix length
                    for (int i = 0; i < prefix; i++) {
                        // Sets the top prefix bits. For prefix 24 that is bits 31 down to 8.
                        mask |= 1 << (31 - i);
                    }
                    //Dall'ip address e dalla netmask facco un AND per ottenere l'indirizzo IP della rete
                    int baseIP = ip & mask;
                    //Conto gli host che ci sono all'interno della rete
                    int nHost = (int) Math.pow(2, 32 - prefix) - 1;
                    // The plugin's own entry keeps the map from emptying before the last probe is
                    // queued, so a probe that ends early cannot send a partial result.
                    pendingChecks.put(this, "1");
                    //Ciclo gli host all'interno della rete
                    for (int i = 0; i < nHost; i++) {
                        //L'indirizzo IP corretto dell'host è l'OR logico tra l'ip di rete e il numero dell'host
                        byte[] pingIP = BigInteger.valueOf(baseIP | i).toByteArray();
                        pendingChecks.put(pingIP, "1");
                        Runnable worker = new CheckThread(pingIP);
                        executor.execute(worker);
                    }
                    // With every probe queued, the plugin's own entry is dropped. If all probes
                    // have already finished, this thread sends the result.
                    pendingChecks.remove(this);
                    if (pendingChecks.isEmpty()) {
                        callbackJs();
                    }
                    // shutdown lets queued probes finish but accepts no new work. The method
                    // returns without waiting, and the answer arrives later from callbackJs.
                    executor.shutdown();
                }
            }else {
                callbackContext.error("");
            }
            // getDevices returns true even when it fails, because the outcome goes through the
            // callback.
            result = true;
        }else if(action.equals("forceUseWifi")){
            // Neither this action nor removeForceUseWifi answers through the callback context.
            forceUseWifi();
            result = true;
        }else if(action.equals("removeForceUseWifi")){
            removeForceUseWifi();
            result = true;
        }else if(action.equals("checkLocation")){
            // Answers success with "OK" or "KO". Any exception from the provider query counts as
            // disabled.
            LocationManager lm = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            if(gps_enabled) {
                callbackContext.success("OK");
            }else {
                callbackContext.success("KO");
            }
            result = true;
        }
        return result;
    }
    /**
     * Requests a Wi-Fi network and, once one is available, binds the process to it so later
     * sockets use it rather than the default network. Below Lollipop it does nothing.
     */
    public void forceUseWifi(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // bindProcessToNetwork exists from Marshmallow onward, so Lollipop uses the
                    // older static setProcessDefaultNetwork.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    // The callback unregisters itself after the first binding, so later network
                    // changes do not rebind the process.
                    connectivityManager.unregisterNetworkCallback(this);
                }
            });
        }
    }
    /**
     * Undoes forceUseWifi by binding to null, which returns the process to the default network.
     * Below Lollipop it does nothing.
     */
    public void removeForceUseWifi(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }
    /**
     * Builds an array of objects with ip, mac and hostname from ipMac, skipping the device's own
     * address.
     */
    public void callbackJs(){
        JSONArray data = new JSONArray();
        for(InetAddress add : ipMac.keySet()){
            String ipAdd = add.getHostAddress();
            if(!ipAdd.equalsIgnoreCase(myIp)){
                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("ip",ipAdd);
                    dataObject.put("mac",ipMac.get(add));
                    // getHostName may do a reverse DNS lookup, and it runs on whichever probe or
                    // execute thread called this, not on the UI thread.
                    dataObject.put("hostname",add.getHostName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(dataObject);
            }
        }
        // The answer is posted to the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.success(data);
            }
        });
    }
    /**
     * Scans the kernel ARP table for the row whose first column equals ip and returns that row's
     * fourth column.
     */
    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    if (splitted[0].equals(ip)) {
                        String mac = splitted[3];
                        // Only the first row with a matching IP is used. If its value is not six
                        // colon-separated pairs, the method returns null without reading further
                        // rows.
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true only when Wi-Fi is enabled and the connection info carries a network id other
     * than -1, which WifiManager reports when not associated.
     */
    private boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            return wifiInfo.getNetworkId() != -1;
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    /**
     * Finds the interface that owns deviceIP and returns the first prefix length it lists that is
     * no greater than 32. A result of 0 means the conversion or lookup failed.
     */
    public int getIpv4Netmask(int deviceIP) {
        try {
            //Trasformo l'ip in intero in un indirizzo ip
            byte[] ipAddress = BigInteger.valueOf(deviceIP).toByteArray();
            InetAddress address = InetAddress.getByAddress(ipAddress);
            //Prendo l'interfaccia di rete associata ad una specifica indirizzo IP
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            for(InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                // IPv6 entries often carry prefixes such as 64, and this check passes over them.
                if(interfaceAddress.getNetworkPrefixLength()<=32){
                    return interfaceAddress.getNetworkPrefixLength();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
