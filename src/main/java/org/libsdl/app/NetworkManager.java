/*
 * Connects the native side to Android networking: reachability tracking, proxy settings, the local
 * IP and clearing WebView cookies. The activity registers ReachabilityMonitor in onResume and
 * unregisters it in onPause. On each connectivity broadcast it computes a status string, stores it
 * in mReachabilityStatus and pushes it to the native side, and REQUEST_REACHABILITY_STATUS replays
 * the last stored value. The "proxySettings" preference written by
 * REQUEST_STORE_PROXY_USER_AND_PASSWORD is what REQUEST_DEVICE_PROXY_SETTINGS returns ahead of the
 * device proxy.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

import solrolix.NetworkManagerEnums;

public class NetworkManager extends CommunicationResponder {

    private ReachabilityMonitor mReachabilityReceiver = new ReachabilityMonitor();
    /**
     * This initial value holds until the first connectivity broadcast arrives, so a status request
     * before then is answered with "NotReachable".
     */
    private String mReachabilityStatus = "NotReachable";

    public ReachabilityMonitor getReachabilityMonitor() {
        return mReachabilityReceiver;
    }

    /**
     * An inner class rather than a static one, so it can write the enclosing manager's
     * mReachabilityStatus and call its sendMessageToApp.
     */
    public class ReachabilityMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored, and only connectivity changes trigger a recheck.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            checkNetworkConnectivity(context);
        }

        private void checkNetworkConnectivity(Context context) {
            boolean wiFiEnabled = false;
            boolean dataNetEnabled = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // A null NetworkInfo for either type leaves that type's flag false.
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (mobileInfo != null) {
                    dataNetEnabled = mobileInfo.isConnected();
                }

                NetworkInfo wiFiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (wiFiInfo != null) {
                    wiFiEnabled = wiFiInfo.isConnected();
                }
            }

            String status;
            // Wi-Fi wins over mobile data, so with both connected the status is
            // "ReachableViaWiFi".
            if (wiFiEnabled) {
                status = "ReachableViaWiFi";
            } else if (dataNetEnabled) {
                status = "ReachableViaWWAN";
            } else {
                status = "NotReachable";
            }

            mReachabilityStatus = status;

            // The status is sent on every broadcast, even when it equals the previous one.
            sendMessageToApp(NetworkManagerEnums.NETWORK_REACHABILITY_CHANGE.ordinal(), status);
        }
    }

    /**
     * True while the proxy-failure dialog shows, so a REQUEST_PROXY_PASSWORD meanwhile shows no
     * second one; cleared when the dialog is dismissed.
     */
    private boolean mDisplayingProxyDialog = false;

    @Override
    public boolean handleMessageFromApp(int message, String data) {
        // Each request is dispatched by enum ordinal, and unknown ids fall through. The return
        // value is always true; replies, where there are any, go out separately through
        // sendMessageToApp.
        if (message == NetworkManagerEnums.REQUEST_DEVICE_PROXY_SETTINGS.ordinal())
            handleRequestDeviceProxySettings();
        else if (message == NetworkManagerEnums.REQUEST_PROXY_PASSWORD.ordinal())
            handleRequestProxyPassword();
        else if (message == NetworkManagerEnums.REQUEST_STORE_PROXY_USER_AND_PASSWORD.ordinal())
            handleRequestStoreProxyUserAndPassword(data);
        else if (message == NetworkManagerEnums.REQUEST_REACHABILITY_STATUS.ordinal())
            handleRequestReachabilityStatus();
        else if (message == NetworkManagerEnums.REQUEST_LOCAL_IP.ordinal())
            handleRequestLocalIp();
        else if (message == NetworkManagerEnums.REQUEST_CLEAR_COOKIES.ordinal())
            clearCookies();

        return true;
    }

    /**
     * Static so that onCreate can call it at startup. It reads the Wi-Fi DHCP info through
     * mInstance and returns "" when that info is null or any exception is thrown.
     */
    public static String getLocalIp() {
        try {
            WifiManager wm = (WifiManager) SlateMathV2Activity.mInstance.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wm.getDhcpInfo();
            if (dhcpInfo != null) {
                byte[] myIPAddress = new byte[4];

                for (int k = 0; k < 4; k++) {
                    // ipAddress keeps the first octet in its low byte, so shifting by k*8 yields
                    // the octets in order. For example, 0x0101A8C0 gives C0, A8, 01, 01, which is
                    // 192.168.1.1.
                    myIPAddress[k] = (byte) ((dhcpInfo.ipAddress >> k * 8) & 0xFF);
                }

                return InetAddress.getByAddress(myIPAddress).toString().replace("/", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private void handleRequestLocalIp() {
        String localIp = getLocalIp();
        sendMessageToApp(NetworkManagerEnums.SET_LOCAL_IP.ordinal(), localIp);
    }

    private void handleRequestStoreProxyUserAndPassword(String data) {
        try {
            Log.d("SlateMathV2-Java", "REQUEST_STORE_PROXY_USER_AND_PASSWORD");
            // The raw data string is stored unchanged under "proxySettings". commit writes
            // synchronously, and a failure is only logged, with no reply to the native side.
            SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("proxySettings", data);
            ed.commit();
        } catch (Exception ex) {
            Log.e("SlateMathV2-Java", "REQUEST_STORE_PROXY_USER_AND_PASSWORD - exception: " + ex.getMessage());
        }
    }

    private void handleRequestProxyPassword() {
        if (mDisplayingProxyDialog)
            return;

        // When dispatched through the activity's nativeHandleMessageFromApp, this runs on the UI
        // thread, where the dialog has to be created and shown.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Authentication Failed");
        alertDialog.setMessage("Proxy authentication failed.\nPlease enter the correct user name and password in the app's proxy settings.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDisplayingProxyDialog = false;
            }
        });

        // The flag is set only after show and cleared by the dismiss listener, so pressing OK, or
        // any other dismissal, allows the next dialog to appear.
        alertDialog.show();
        mDisplayingProxyDialog = true;
    }

    private void handleRequestDeviceProxySettings() {
        try {
            // A stored non-empty value takes precedence and is sent as it is. The device proxy is
            // consulted only when nothing is stored or reading the preferences failed.
            SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
            String proxySettings = pref.getString("proxySettings", "");
            Log.d("SlateMathV2-Java", "0:REQUEST_DEVICE_PROXY_SETTINGS : " + (proxySettings.equals("") ? "none stored" : "stored"));
            if (!proxySettings.equals("")) {
                sendMessageToApp(NetworkManagerEnums.SET_DEVICE_PROXY_SETTINGS.ordinal(), proxySettings);
                return;
            }
        } catch (Exception ex) {
            Log.e("SlateMathV2-Java", "REQUEST_DEVICE_PROXY_SETTINGS - exception: " + ex.getMessage());
        }
        String proxyHost = "";
        int proxyPort = -1;

        String portStr = null;

        // From ICE_CREAM_SANDWICH on, the proxy comes from the http.proxyHost and http.proxyPort
        // system properties, and a missing port becomes -1.
        boolean ics = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (ics) {
            // ICS way is accessing the system property directly
            proxyHost = System.getProperty("http.proxyHost");
            portStr = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyHost = Proxy.getHost(getActivity());
            proxyPort = Proxy.getPort(getActivity());
        }

        // Only a non-empty host with a positive port produces a reply; otherwise the request gets
        // no answer at all.
        if (proxyHost != null && proxyHost.length() > 0 && proxyPort > 0) {
            try {
                // Every value is a string, including the port ("8080" rather than 8080). The
                // credentials and PAC URL are empty, and fromDeviceSettings marks where the values
                // came from.
                JSONObject json = new JSONObject();
                json.put("fromDeviceSettings", "true");
                json.put("proxyType", "manual");
                json.put("ProxyHostName", proxyHost);
                json.put("ProxyPort", "" + proxyPort);
                json.put("ProxyPassword", "");
                json.put("ProxyUserName", "");
                json.put("ProxyPACUrl", "");

                String proxySettings = json.toString();
                Log.d("SlateMathV2-Java", "1:REQUEST_DEVICE_PROXY_SETTINGS : " + proxySettings);
                sendMessageToApp(NetworkManagerEnums.SET_DEVICE_PROXY_SETTINGS.ordinal(), proxySettings);
            } catch (JSONException ex) {
                Log.e("SlateMathV2-Java", "REQUEST_DEVICE_PROXY_SETTINGS - JSON exception: " + ex.getMessage());
            }
        }
    }

    private void handleRequestReachabilityStatus() {
        // Replies with the last status the receiver computed; no new check is made.
        sendMessageToApp(NetworkManagerEnums.SET_REACHABILITY_STATUS.ordinal(), mReachabilityStatus);
    }

    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before LOLLIPOP, removal goes through CookieSyncManager, and its sync flushes the
        // cleared store. From LOLLIPOP on, both removals run asynchronously and their results are
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(SlateMathV2Activity.getActivity());
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean success) {
                }
            });
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean success) {
                }
            });
        }
    }
}
