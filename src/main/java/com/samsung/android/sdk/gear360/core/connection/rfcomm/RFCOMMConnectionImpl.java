/*
 * Frames, sends and receives messages over a connected BluetoothSocket. A frame is a leading byte,
 * a message id, a flag byte, a 4-byte little-endian payload length, the payload, and a
 * little-endian CRC32 of all preceding bytes. A reader thread started by the constructor
 * reassembles frames for processReceive, which checks the CRC and posts callbacks on the response
 * handler. send builds frames on the caller's thread and writes them on the request handler's
 * thread. An interceptor, when set, sees each callback first and stops the listener by returning
 * true.
 */
package com.samsung.android.sdk.gear360.core.connection.rfcomm;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.samsung.android.sdk.gear360.core.connection.info.InformationDevice;
import com.samsung.android.sdk.gear360.core.connection.info.InformationWifiDirect;
import com.samsung.android.sdk.gear360.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

class RFCOMMConnectionImpl implements RFCOMMConnectionInterface {

    /**
     * Code passed to a closeConnection listener when the connection is not open.
     */
    private static final int ERROR_NETWORK = 503;
    static final String TAG = "RFCOMMConnectionImpl";
    /**
     * True while the reader loop runs. The reader thread sets it and clears it on exit, and
     * closeConnection refuses to act while it is false.
     */
    private boolean misConnectionOpened;
    private BluetoothSocket mSocket;
    private DataInputStream mInputStream;
    OutputStream mOutputStream;
    Handler mResponseHandler;
    private String mAddress;
    private Handler mRequestHandler;
    private InformationDevice mDeviceInformation;
    private InformationWifiDirect mWifiDirectInformation;
    /**
     * Callbacks go to the interceptor first, and to the listener only when the interceptor is null
     * or returned false.
     */
    RFCOMMConnectionInterface.Listener mListener;
    RFCOMMConnectionInterface.ListenerInterceptor mListenerInterceptor;
    /**
     * Set by closeConnection and completed by the reader thread once its cleanup is done.
     */
    private RFCOMMConnectionResult.DisconnectListener mDisconnectListener;

    RFCOMMConnectionImpl(BluetoothSocket socket,
                         String address,
                         final Handler requestHandler,
                         final Handler responseHandler) throws IOException {
        this.mSocket = socket;
        this.mAddress = address;
        // With a null socket only the address is kept: there are no streams, handlers or reader
        // thread, so sends are dropped and closeConnection reports ERROR_NETWORK.
        if (mSocket == null) {
            return;
        }

        this.mRequestHandler = requestHandler;
        this.mResponseHandler = responseHandler;

        mInputStream = new DataInputStream(mSocket.getInputStream());
        mOutputStream = mSocket.getOutputStream();

        final RFCOMMConnectionImpl connection = this;
        new Thread(new Runnable() {
            public final void run() {
                ByteArrayOutputStream datastream = new ByteArrayOutputStream();
                final DataInputStream input = mInputStream;

                // The flag is set inside the thread, so a closeConnection call made before this
                // line runs reports ERROR_NETWORK instead of closing.
                misConnectionOpened = true;
                // While we are correct Bluetooth connection state
                while (misConnectionOpened) {
                    try {
                        // The three header bytes are kept together with the rest of the frame,
                        // because processReceive needs the whole frame for its CRC check.
                        datastream.write(input.readByte());
                        datastream.write(input.readByte());
                        datastream.write(input.readByte());

                        byte[] contentLength = new byte[4];
                        input.readFully(contentLength);
                        datastream.write(contentLength);

                        // Length bytes 0A 00 00 00 give 10. A negative length ends the loop, which
                        // leads to the cleanup below.
                        int length = ByteBuffer.wrap(contentLength).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (length < 0) {
                            break;
                        }
                        // The payload is read in chunks of at most 4096 bytes, so a large declared
                        // length does not allocate a buffer of that size up front. read may return
                        // fewer bytes than asked, which is why it loops.
                        byte buffer[] = new byte[Math.min(length, 4096)];
                        int remaining = length;
                        while (remaining > 0) {
                            int count = input.read(buffer, 0, Math.min(remaining, buffer.length));
                            if (count < 0) {
                                break;
                            }
                            datastream.write(buffer, 0, count);
                            remaining -= count;
                        }
                        // End of stream before the full payload arrived leaves remaining above
                        // zero and ends the loop.
                        if (remaining > 0) {
                            break;
                        }

                        // Four CRC bytes close the frame, so a 10-byte payload gives a frame of
                        // 3+4+10+4 = 21 bytes.
                        byte[] extra = new byte[4];
                        input.readFully(extra);
                        datastream.write(extra);
                    } catch (IOException e) {
                        // Most probably IOException means that connection was lost.
                        Debug.error(TAG, "Stream closed - " + e.getMessage());
                        // Any read failure ends the loop and leads to the cleanup below.
                        break;
                    }

                    try {
                        datastream.flush();
                    } catch (IOException e) {
                        Debug.error(TAG, e.getMessage(), e);
                    }
                    final byte res[] = datastream.toByteArray();
                    try {
                        try {
                            // Each frame is handled after a 100 ms pause on this reader thread,
                            // which also delays reading the next frame.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        processReceive(res);
                    } catch (IOException e) {
                        Debug.error(TAG, e.getMessage(), e);
                    }
                    // reset lets the same buffer collect the next frame starting from empty.
                    datastream.reset();
                }

                // Reset all global variables and close connection.
                misConnectionOpened = false;

                // Handlers are cleared first so that later sends are dropped. Then the socket is
                // closed and the streams are released.
                mResponseHandler = null;
                mRequestHandler = null;
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Debug.error(TAG, e.getMessage(), e);
                }

                mSocket = null;
                mInputStream = null;
                mOutputStream = null;

                // The disconnect callback runs directly on this reader thread, not on the response
                // handler. Both listener references are cleared afterwards, so no further
                // callbacks reach them.
                if (mListenerInterceptor == null ? true : !mListenerInterceptor.onDisconnected(connection)) {
                    if (mListener != null) {
                        mListener.onDisconnected(connection);
                    }
                }
                mListenerInterceptor = null;
                mListener = null;

                // A pending closeConnection completes only after the disconnect callbacks above.
                if (mDisconnectListener != null) {
                    mDisconnectListener.onSuccess();
                    mDisconnectListener = null;
                }
            }
        }).start();
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public void send(final byte msgId, byte extraData[]) {
        // If building the frame throws IOException, onError with code -1 is posted to the response
        // thread. Write failures on the request thread are only logged.
        try {
            processSend(msgId, extraData);
        } catch (final IOException e) {
            Debug.error(TAG, e.getMessage(), e);

            if (mResponseHandler != null) {
                final RFCOMMConnectionImpl connection = this;
                mResponseHandler.post(new HandlerRunnable() {
                    @Override
                    public final void runTask() {
                        if (connection.mListenerInterceptor == null ? true :
                                !connection.mListenerInterceptor.onError(connection,
                                        msgId,
                                        -1,
                                        e.getMessage())) {
                            if (connection.mListener != null) {
                                connection.mListener.onError(connection, msgId, -1, e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setListenerInterceptor(RFCOMMConnectionInterface.ListenerInterceptor listenerInterceptor) {
        mListenerInterceptor = listenerInterceptor;
    }

    @Override
    public InformationWifiDirect getWiFiInformation() {
        return mWifiDirectInformation;
    }

    public void setRemoteInformation(InformationWifiDirect mWifiDirectInformation) {
        this.mWifiDirectInformation = mWifiDirectInformation;
    }

    @Override
    public InformationDevice getDeviceInformation() {
        return mDeviceInformation;
    }

    /**
     * Not declared by the interface either. RFCOMMConnector calls it by reflection after the
     * connect step.
     */
    public void setDeviceInformation(InformationDevice mDeviceInformation) {
        this.mDeviceInformation = mDeviceInformation;
    }

    private void processSend(final byte msgId, byte extraData[]) throws IOException {
        // Returns without sending when the request handler is gone, which is the state after the
        // reader loop ended or when no socket was given.
        if (mRequestHandler == null) {
            return;
        }

        ByteArrayOutputStream datastream = new ByteArrayOutputStream();
        // For example, id 65 with a 10-byte payload yields 01 41 00 0A 00 00 00, followed by the
        // payload.
        datastream.write(1);
        datastream.write(msgId);
        datastream.write(0);

        try {
            datastream.write(
                    ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(extraData.length)
                            .array());
            datastream.write(extraData);
        } catch (IOException e) {
            Debug.error(TAG, e.getMessage(), e);
        }

        // The CRC32 covers the header, the length and the payload. Its low 32 bits are stored
        // little-endian as the trailer.
        CRC32 crc = new CRC32();

        byte[] content = datastream.toByteArray();
        crc.update(content, 0, content.length);
        content = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) crc.getValue())
                .array();

        datastream.write(content);

        datastream.flush();
        final byte[] res = datastream.toByteArray();

        // Writes are serialized on the request thread. If the output stream has already been
        // cleared, the frame is dropped without notice.
        mRequestHandler.post(new HandlerRunnable() {
            @Override
            public final void runTask() {
                if (mOutputStream != null) {
                    try {
                        Debug.log(TAG, "send - " + Arrays.toString(res));
                        mOutputStream.write(res);
                    } catch (IOException e) {
                        Debug.error(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    private void processReceive(byte res[]) throws IOException {
        Debug.log(TAG, "receive - " + Arrays.toString(res));

        // Start bytes, verify only first byte.
        final byte messageId = res[0];
        // A zero leading byte makes the frame ignored, with no reply and no callback.
        if (messageId == 0) {
            return;
        }
        // res[1] is passed to listeners as the msgId. A flag byte res[2] of 1 means the remote
        // rejected a frame sent to it, so listeners get onError with code 3 and the payload is not
        // inspected.
        final byte messageType = res[1];

        // We have a message from remote device
        if (res[2] == 1) {
            // Remote device reports that our data was incorrect, notify listener
            if (mResponseHandler != null) {
                final RFCOMMConnectionImpl connection = this;

                mResponseHandler.post(new HandlerRunnable() {
                    @Override
                    public final void runTask() {
                        if (connection.mListenerInterceptor == null ? true :
                                !connection.mListenerInterceptor.onError(connection,
                                        messageType,
                                        3,
                                        "Remote device received incorrect data!")) {
                            if (connection.mListener != null) {
                                connection.mListener.onError(connection, messageType, 3, "Remote device received incorrect data!");
                            }
                        }

                    }
                });
            }
            // Return and ignore this message
            return;
        }

        // Get Content Length
        int contentLength = ByteBuffer.wrap(res, 3, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();

        // The payload runs from offset 7 to the start of the 4-byte trailer, so in a 21-byte frame
        // it is bytes 7 to 16.
        final byte content[] = Arrays.copyOfRange(res, 7, res.length - 4);

        byte extra[] = Arrays.copyOfRange(res, res.length - 4, res.length);

        CRC32 crc = new CRC32();
        // The CRC is recomputed over everything except the trailer and compared as a signed int,
        // matching how processSend stores it.
        crc.update(Arrays.copyOfRange(res, 0, res.length - 4));

        boolean isCrcEquals = ByteBuffer.wrap(extra)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt() == (int) crc.getValue();

        if (isCrcEquals) {
            // Valid frames reach listeners as onReceived with the id byte and the payload, posted
            // to the response thread. If that handler is gone, the frame is dropped.
            if (mResponseHandler != null) {
                // Run callback in Handler
                final RFCOMMConnectionImpl connection = this;
                mResponseHandler.post(new HandlerRunnable() {
                    @Override
                    public final void runTask() {
                        if (connection.mListenerInterceptor == null ? true :
                                !connection.mListenerInterceptor.onReceived(connection,
                                        messageType,
                                        content)) {
                            if (connection.mListener != null) {
                                connection.mListener.onReceived(connection, messageType, content);
                            }
                        }
                    }
                });
            }
        } else {
            // Send that we receive wrong data
            ByteArrayOutputStream datastream = new ByteArrayOutputStream();
            // A bad CRC gets a reply frame that echoes the first two bytes, sets the flag to 1,
            // and adds one 0 byte plus the CRC32 of those four bytes. The reply is written through
            // the request thread, and no listener is told.
            datastream.write(res[0]);
            datastream.write(res[1]);
            datastream.write(1);
            datastream.write(0);

            crc = new CRC32();

            byte c[] = datastream.toByteArray();
            crc.update(c, 0, c.length);
            c = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) crc.getValue())
                    .array();
            datastream.write(c);
            datastream.flush();
            final byte[] responseResult = datastream.toByteArray();

            mRequestHandler.post(new HandlerRunnable() {
                @Override
                public final void runTask() {
                    if ((mOutputStream != null)) {
                        try {
                            Debug.log(TAG, "send - " + Arrays.toString(responseResult));
                            mOutputStream.write(responseResult);
                        } catch (IOException e) {
                            Debug.error(TAG, e.getMessage(), e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only starts the close. The listener is stored and later gets onSuccess from the reader
     * thread after its cleanup, while a connection that is not open fails at once with
     * ERROR_NETWORK.
     */
    public void closeConnection(RFCOMMConnectionResult.DisconnectListener listener) {
        if (!misConnectionOpened) {
            if (listener != null) {
                listener.onFail(ERROR_NETWORK, "Connection closed");
            }

            return;
        }

        // Closing the streams below is what ends the reader loop. Its cleanup then closes the
        // socket and reports the disconnect before this listener is called.
        mDisconnectListener = listener;

        // Notify streams that they should be closed.
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
    }
}
