/*
 * Opens an RFCOMM socket to a bonded Bluetooth device and wraps it in an RFCOMMConnectionImpl with
 * its own request and response handler threads. connect runs synchronously on the caller's thread,
 * retries the socket connect, and reports exactly one onSuccess or onFail, except when socket
 * creation returns null. disconnect asks the wrapper to close, and once its reader thread has
 * finished it stops the handler threads. The threads, handlers, socket and connection fields are
 * shared by both methods, so a new connect replaces the threads of the previous one.
 */
package com.samsung.android.sdk.gear360.core.connection.rfcomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.sdk.gear360.util.Debug;

import java.io.IOException;
import java.util.UUID;

public class RFCOMMConnection {

    private Handler requestHandler, responseHandler;
    private BluetoothSocket socket;
    private final String tag = RFCOMMConnection.class.getSimpleName();
    private HandlerThread requestThread, responseThread;
    /**
     * The wrapper created by the last successful connect. disconnect clears it.
     */
    private RFCOMMConnectionImpl connection;

    public final void connect(String address, RFCOMMConnectionResult.ConnectListener listener) {
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onFail(-1, "Adapter is off");
            return;
        }

        // Pairing is required. An unbonded device fails at once without trying a socket.
        device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            listener.onFail(-1, "Device is not paired.");
            return;
        }

        try {
            // Every attempt, including the retries, uses the same fixed service UUID.
            socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("8fdbb102-71cc-11e7-8cf7-a6006ad3dba0"));
        } catch (IOException e) {
            Debug.error(tag, e.getMessage(), e);
            listener.onFail(-1, e.toString());
            return;
        }

        // A null socket ends connect without calling the listener.
        if (socket == null) {
            return;
        }

        // Threads left over from an earlier connect are stopped before new ones replace them. The
        // random UUID suffix keeps the thread names distinct.
        if (requestThread != null) {
            requestThread.quitSafely();
        }
        requestThread = new HandlerThread("RFCOMM Request" + UUID.randomUUID().toString());
        requestThread.start();

        if (responseThread != null) {
            responseThread.quitSafely();
        }
        responseThread = new HandlerThread("RFCOMM Response" + UUID.randomUUID().toString());
        responseThread.start();

        requestHandler = new Handler(requestThread.getLooper());
        responseHandler = new Handler(responseThread.getLooper());

        // Cancel discovery before connecting
        adapter.cancelDiscovery();

        // Tries socket.connect at most five times. Attempts 1 to 4 close the socket, wait 500 ms
        // and create a fresh socket, since a closed BluetoothSocket cannot be reconnected. Attempt
        // 5 releases the threads and reports the last error, so in the worst case the caller
        // blocks for five connect attempts plus 2 seconds of sleep.
        int retryCount = 0;
        String tempAddress = address;
        while (++retryCount <= 5) {
            try {
                socket.connect();
                break;
            } catch (IOException e1) {
                Debug.error(tag, e1.getMessage(), e1);

                try {
                    socket.close();
                } catch (IOException e2) {
                    Debug.error(tag, e2.getMessage(), e2);
                }

                if (retryCount < 5) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                        // The interrupt flag is restored so that code further up the caller's
                        // stack can still see it.
                        Thread.currentThread().interrupt();
                        releaseThreads();
                        listener.onFail(-1, e3.toString());
                        return;
                    }

                    Debug.log(tag, "Retry - " + retryCount);
                    try {
                        // If creating the new socket fails, the old closed socket is kept, so the
                        // next connect attempt fails and uses up one retry.
                        socket = device.createRfcommSocketToServiceRecord(
                                UUID.fromString("8fdbb102-71cc-11e7-8cf7-a6006ad3dba0"));
                    } catch (IOException e4) {
                        Debug.error(tag, e4.getMessage(), e4);
                    }
                } else {
                    releaseThreads();
                    listener.onFail(-1, e1.toString());
                    return;
                }
            }
        }

        try {
            // The wrapper opens the socket streams and starts its reader thread. If opening the
            // streams fails, the socket is closed and the threads are released before onFail is
            // called.
            connection = new RFCOMMConnectionImpl(socket, tempAddress, requestHandler, responseHandler);
        } catch (IOException e) {
            Debug.error(tag, e.getMessage(), e);
            connection = null;
            try {
                socket.close();
            } catch (IOException e5) {
                Debug.error(tag, e5.getMessage(), e5);
            }
            releaseThreads();
        }

        if (connection == null) {
            listener.onFail(-1, "Fail to create connection.");
            return;
        }

        listener.onSuccess(connection);
    }

    /**
     * Expects both threads to exist, which holds on every path in connect that calls it.
     */
    private void releaseThreads() {
        requestThread.quitSafely();
        responseThread.quitSafely();
        requestThread = null;
        responseThread = null;
        requestHandler = null;
        responseHandler = null;
    }

    /**
     * Does nothing, and does not call the listener, when there is no current connection.
     */
    public final void disconnect(RFCOMMConnectionResult.DisconnectListener listener) {
        if (connection != null) {
            final RFCOMMConnection self = this;
            // The wrapper calls onSuccess from its reader thread after it has closed the same
            // socket, so the close here only runs if that socket still reports a connection.
            connection.closeConnection(new RFCOMMConnectionResult.DisconnectListener() {
                private RFCOMMConnectionResult.DisconnectListener next = listener;

                @Override
                public final void onSuccess() {
                    if (self.socket != null && self.socket.isConnected()) {
                        try {
                            self.socket.close();
                            self.socket = null;

                            if (next != null) {
                                next.onSuccess();
                            }
                        } catch (IOException e) {
                            Debug.error(self.tag, e.getMessage(), e);
                            if (next != null) {
                                next.onFail(-1, e.toString());
                            }
                        }
                    } else {
                        if (next != null) {
                            next.onSuccess();
                        }
                    }

                    // Release resources.
                    if (self.requestHandler != null) {
                        // removeCallbacksAndMessages(null) drops every pending send or callback
                        // before the loopers quit.
                        self.requestHandler.removeCallbacksAndMessages(null);
                        self.requestHandler = null;
                    }
                    if (self.responseHandler != null) {
                        self.responseHandler.removeCallbacksAndMessages(null);
                        self.responseHandler = null;
                    }
                    
                    if (self.requestThread != null) {
                        self.requestThread.quitSafely();
                        self.requestThread = null;
                    }
                    if (self.responseThread != null) {
                        self.responseThread.quitSafely();
                        self.responseThread = null;
                    }
                }

                @Override
                public final void onFail(int code, String message) {
                    if (next != null) {
                        next.onFail(code, message);
                    }
                }
            });
            // Cleared right away, before the close completes, so a second disconnect does nothing
            // and a new connect can assign a fresh wrapper.
            connection = null;
        }
    }
}
