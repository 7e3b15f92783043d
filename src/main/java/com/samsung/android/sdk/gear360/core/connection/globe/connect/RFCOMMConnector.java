/*
 * Runs a two-step JSON handshake over an RFCOMM connection and reports the result to a
 * ConnectListener. connect installs a listener on the connection and sends a connect_req frame
 * with message id 65. The matching connect_resp stores device details on the connection and
 * triggers an activate_upnp_req frame with id 66, which carries the session id, the wlan0 MAC and
 * a band choice. The matching activate_upnp_resp stores Wi-Fi Direct details and ends with
 * onSuccess. The state field, shared by these steps and the callbacks, decides which response
 * handler runs, so replies are routed by step rather than by the frame's message id.
 */
package com.samsung.android.sdk.gear360.core.connection.globe.connect;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.samsung.android.sdk.gear360.core.connection.info.InformationDevice;
import com.samsung.android.sdk.gear360.core.connection.info.InformationWifiDirect;
import com.samsung.android.sdk.gear360.core.connection.rfcomm.RFCOMMConnectionInterface;
import com.samsung.android.sdk.gear360.core.connection.rfcomm.RFCOMMConnectionResult;
import com.samsung.android.sdk.gear360.util.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RFCOMMConnector {

    private static final String TAG = "RFCOMMConnector";
    private String version;
    private Context context;
    private String appId;
    /**
     * Current step, one of the ConnectStep values. connect and both response handlers write it,
     * and onReceived reads it to pick a handler. It starts at 0, which matches no step, until
     * connect runs.
     */
    private int state;

    public RFCOMMConnector(Context context, String appId, String version) {
        this.context = context;
        this.appId = appId;
        this.version = version;
    }

    /**
     * The listener is installed before the first request is sent, so the reply cannot arrive while
     * no listener exists.
     */
    public final void connect(final RFCOMMConnectionInterface connection,
                              final RFCOMMConnectionResult.ConnectListener listener) {
        state = ConnectStep.HANDSHAKE;

        final RFCOMMConnector connector = this;
        connection.setListener(new RFCOMMConnectionInterface.Listener() {
            @Override
            public final void onReceived(RFCOMMConnectionInterface source, byte msgId, byte[] extra) {
                Debug.log(TAG, "Callback - onReceived");

                // The msgId byte is ignored here. A reply that is not valid JSON, or that carries
                // a different JSON msgId, makes the handler return false without changing state,
                // so the connector keeps waiting for the expected response.
                if (connector.state == ConnectStep.HANDSHAKE) {
                    if (handleConnectResponse(extra, source, listener)) {
                        // Falls back to an empty session id when no device details were stored,
                        // for example when the reflective setter could not be found.
                        String sessionId = "";
                        if (connection.getDeviceInformation() != null) {
                            sessionId = connection.getDeviceInformation().sessionId;
                        }
                        byte[] bytes = buildActivateUpnpRequest(sessionId);
                        connection.send((byte) 66, bytes);
                    }
                } else if (connector.state == ConnectStep.UPNP_ACTIVATION){
                    handleUpnpResponse(extra, source, listener);
                }
            }

            @Override
            public final void onDisconnected(RFCOMMConnectionInterface connection) {
                Debug.log(TAG, "Callback - onDisconnected");

                // A disconnect at any step is reported as failure code -1. After a reported
                // success this listener has already been removed from the connection, so it no
                // longer fires.
                if (listener != null) {
                    listener.onFail(-1, "Socket closed");
                }
                // Clears the listener on the connection passed in, a parameter that shadows the
                // outer connection variable.
                connection.setListener(null);
            }

            @Override
            public final void onError(RFCOMMConnectionInterface connection, byte msgId, int code, String message) {
                Debug.log(TAG, "Callback - onError");
                // Errors from the connection are forwarded with their own code and message, and
                // the step is left unchanged.
                if (listener != null) {
                    listener.onFail(code, message);
                }
            }
        });

        byte[] requestBytes = buildConnectRequest();
        connection.send((byte) 65, requestBytes);
    }

    // CONNECT
    private boolean handleConnectResponse(byte[] bytes,
                                          RFCOMMConnectionInterface connection,
                                          RFCOMMConnectionResult.ConnectListener listener) {
        // Returns true only when a connect_resp with a result object arrived. An error reply calls
        // onFail and resets the step to IDLE, while unparsable or unrelated replies return false
        // and keep the HANDSHAKE step.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Debug.log(TAG, jsonObject ==null ? "null" : jsonObject.toString());

        if (jsonObject == null) {
            return false;
        }
        if (!"connect_resp".equals(jsonObject.optString("msgId"))) {
            return false;
        }

        final JSONObject result = jsonObject.optJSONObject("result");
        // A missing result marks an error reply. A missing code defaults to 200, so a reply that
        // carries only a message still reaches onFail with code 200.
        if (result == null) {
            // error
            int code = jsonObject.optInt("code", 200);
            String message = jsonObject.optString("message");
            if (listener != null) {
                listener.onFail(code, message);
            }

            state = ConnectStep.IDLE;
            return false;
        }

        // Missing fields become empty strings through optString.
        InformationDevice deviceInformation = new InformationDevice();
        deviceInformation.name = result.optString("name");
        deviceInformation.version = result.optString("version");
        deviceInformation.serialNumber = result.optString("serialNumber");
        deviceInformation.sessionId = result.optString("sessionId");

        try {
            // getDeclaredMethod looks only at methods declared by the connection's own runtime
            // class, not inherited ones. If the method is absent or the call fails, the error is
            // printed and the handshake goes on without stored device details.
            Method method = connection.getClass().getDeclaredMethod("setDeviceInformation", InformationDevice.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(connection, deviceInformation);
            }
        } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
            e.printStackTrace();
        }

        // Switching step before returning true routes the next received frame to
        // handleUpnpResponse.
        state = ConnectStep.UPNP_ACTIVATION;
        return true;
    }

    private boolean handleUpnpResponse(byte[] bytes,
                                       RFCOMMConnectionInterface connection,
                                       RFCOMMConnectionResult.ConnectListener listener) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Debug.log(TAG, jsonObject ==null ? "null" : jsonObject.toString());

        if (jsonObject == null) {
            return false;
        }
        if (!"activate_upnp_resp".equals(jsonObject.optString("msgId"))) {
            return false;
        }

        final JSONObject result = jsonObject.optJSONObject("result");
        if (result == null) {
            // error
            int code = jsonObject.optInt("code", 200);
            String message = jsonObject.optString("message");
            if (listener != null) {
                listener.onFail(code, message);
            }

            state = ConnectStep.IDLE;
            return false;
        }

        InformationWifiDirect wifiInformation = new InformationWifiDirect();
        // A missing channel becomes 0.
        wifiInformation.channel = result.optInt("channel", 0);
        wifiInformation.mac = result.optString("mac");
        wifiInformation.ssid = result.optString("ssid");

        try {
            Method method = connection.getClass().getDeclaredMethod("setRemoteInformation", InformationWifiDirect.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(connection, wifiInformation);
            }
        } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
            e.printStackTrace();
        }

        // The listener is removed from the connection before onSuccess, so later frames and
        // disconnects no longer reach the handshake callbacks.
        state = ConnectStep.IDLE;
        if (listener != null) {
            connection.setListener(null);
            listener.onSuccess(connection);
        }

        return true;
    }


    /**
     *
     *   BUILD MESSAGE BYTES
     *
     */

    // build connect query
    private byte[] buildConnectRequest() {
        // Builds a JSON object with msgId connect_req plus the version and appId given to the
        // constructor. getBytes() without an argument encodes with the platform default charset.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("msgId", "connect_req");
            jsonObject.put("version", version);
            jsonObject.put("appId", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString().getBytes();
    }

    // build upnp activate query
    private byte[] buildActivateUpnpRequest(String sessionId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgId", "activate_upnp_req");
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("mac", getWlanMacAddress());

            // Only the first three characters of the network operator are kept, so 44010 becomes
            // 440. A shorter string is kept whole.
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            networkOperator = networkOperator == null ? null : networkOperator.length() >= 3 ? networkOperator.substring(0, 3) : networkOperator;

            String simOperator = telephonyManager.getSimOperator();
            // The SIM operator keeps everything after its first three characters, so 44051 becomes
            // 51 and a value of exactly three characters becomes empty.
            simOperator = simOperator == null ? null : simOperator.length() >= 3 ? simOperator.substring(3) : simOperator;
            // && binds tighter than ?:, so 2.4G-GO is sent only when the network prefix is 440,
            // the SIM suffix is one of the listed values and the SDK level is below 24. Every
            // other case, including null operators, sends 5G-GO.
            jsonObject.put("negoChannel",
                    "440".equals(networkOperator) &&
                            ("50".equals(simOperator) ||
                                    "51".equals(simOperator) ||
                                    "52".equals(simOperator) ||
                                    "53".equals(simOperator) ||
                                    "54".equals(simOperator) ||
                                    "70".equals(simOperator) ||
                                    "71".equals(simOperator) ||
                                    "72".equals(simOperator) ||
                                    "73".equals(simOperator) ||
                                    "74".equals(simOperator) ||
                                    "75".equals(simOperator) ||
                                    "76".equals(simOperator)) &&
                            Build.VERSION.SDK_INT < 24 ? "2.4G-GO" : "5G-GO");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString().getBytes();
    }

    // MAC address
    private static String getWlanMacAddress() {
        // Returns the wlan0 hardware address as upper-case hex pairs joined by colons. It returns
        // an empty string when the interface is missing or has no address, or when enumeration
        // throws, including the case where the interface list is null.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // %X treats a byte as unsigned, so negative bytes still give two digits.
                        // For example, bytes 0x0A and 0xFF give 0A:FF: and the trailing colon is
                        // removed below.
                        buf.append(String.format("%02X:", aMac));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Step values for state. IDLE marks both a finished and a failed handshake.
     */
    static final class ConnectStep {
        public static final int IDLE = 1;
        public static final int HANDSHAKE = 2;
        public static final int UPNP_ACTIVATION = 3;
    }
}
