/*
 * Makes the phone act as a Bluetooth LE peripheral that advertises itself, hosts one GATT service
 * and exchanges framed packets with a single connected central. Advertising starts first, and only
 * when it succeeds is the GATT server opened, with a notify characteristic for outgoing data and a
 * writable characteristic for incoming packets. Each incoming packet is either a command (a 4-byte
 * FF FE FD FC header plus a type byte) or raw data for the transfer named by the shared
 * ProtocolManager's lastCommand. Incoming lists, text and files end up in ProtocolManager state
 * and reach its callback, while connection and advertising changes go to the DeviceStatusListener.
 * Outgoing requests send a header notification and then stream a payload in 250-byte chunks, one
 * per onNotificationSent; restart, release and stopAdvertisingAndCloseServer tear the server down
 * with short sleeps between steps.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import cn.com.nordevo.vtble.FileItem;
import cn.com.nordevo.vtble.VtContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the advertise callback, the GATT server and the adapter-state receiver; its
 * public flags are plain fields written from the Bluetooth callbacks and from callers, and only
 * the three lock objects serialise teardown and restart.
 */
public final class BlePeripheral {
    /**
     * Set true on advertise success or ALREADY_STARTED, false on failure, on stop, when the
     * adapter turns off and on release.
     */
    public boolean advertising = false;
    /**
     * True between STATE_CONNECTED and STATE_DISCONNECTED; write requests are ignored while it is
     * false, and notifications are only sent while it is true.
     */
    public boolean connected = false;
    public DeviceStatusListener listener = null;
    /**
     * Shared singleton holding the receive state (lastCommand, receivedBytes, file lists, the open
     * output stream) that onCharacteristicWriteRequest changes.
     */
    public final ProtocolManager protocol = ProtocolManager.getInstance();
    /**
     * Advertised identifier, loaded or created by loadOrCreateUuid on the first startAdvertising
     * and reused after that.
     */
    public String uuid = null;
    /**
     * Outgoing text for the current request; onNotificationSent turns it into pendingBytes when
     * streaming starts.
     */
    public String payload = null;
    public final BluetoothManager bluetoothManager;
    public final BluetoothAdapter adapter;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object; the 5-second notification check runs there.
     */
    public final Handler handler = new Handler();
    /**
     * True after release has unregistered stateReceiver; ensureBluetoothEnabled flips it back and
     * re-registers, so registration and unregistration each happen once per cycle.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Outgoing notify characteristic, built in onStartSuccess; sendNotify does nothing while it is
     * null.
     */
    public BluetoothGattCharacteristic characteristicRead = null;
    public BluetoothGattServer gattServer;

    /**
     * Bytes of payload being streamed; null means the next onNotificationSent starts again from
     * the beginning of payload.
     */
    public byte[] pendingBytes = null;
    /**
     * Set once the last chunk has gone out, so the same callback can append the empty end marker
     * and reset the stream state.
     */
    public boolean chunksDone = false;
    /**
     * True after a 0x10 or 0x11 header has been sent and while its payload is still streaming;
     * each notification-sent callback pushes one more chunk only while it holds.
     */
    public boolean notifying = false;
    /**
     * When true, the device name is added to both the advertising data and the scan response.
     */
    public boolean includeDeviceName = false;

    /**
     * The one central being served; notifications and cancelConnection target it.
     */
    public BluetoothDevice connectedDevice = null;

    /**
     * Serialises restartAdvertising; restart takes restartLock first and then, through its calls,
     * receiverLock and advertiseLock in that order.
     */
    public final Object advertiseLock = new Object();
    public final Object restartLock = new Object();

    /**
     * Set by a descriptor write whose first byte matches the enable-notification value and cleared
     * on every connect and disconnect; the 5-second check after a connect reads it.
     */
    public boolean notifyEnabled = false;

    /**
     * Handles the GATT server events for the single connection: connection changes, reads, writes
     * of protocol packets, the notification descriptor, and the pacing of chunked notifications.
     */
    public final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        // Records the connection, then gives the central 5 s to enable notifications; each connect
        // that gets no answer in time triggers a full restart until retryCount reaches 3.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DebugLog.i("onConnectionStateChange, STATE_CONNECTED!");
                setConnected(true);
                connectedDevice = device;
                setNotifyEnabled(false);
                // If the central has not enabled notifications within 5 s, restart (at most 3 times)
                handler.postDelayed(() -> {
                    // Example: three connects in a row without a descriptor write raise retryCount
                    // to 1, 2 and 3, each followed by restart; on the fourth such connect the
                    // check sees 3, reports 61441 to the listener and resets the count to 0.
                    if (!notifyEnabled && retryCount < 3) {
                        DebugLog.i("Not EnableNotifyCharacteristic, c:" + retryCount);
                        retryCount++;
                        setNotifyEnabled(false);
                        // restart runs on the handler's thread and sleeps there for more than half
                        // a second while the server is torn down and advertising starts again.
                        try {
                            restart();
                        } catch (Exception e) {
                            DebugLog.i("onConnectionStateChange: " + e.toString());
                        }
                    } else {
                        if (retryCount >= 3) {
                            DebugLog.i("reset beyond 3 times, stop");
                            // The listener is copied to a local so the null check and the call use
                            // the same reference even if setCallback runs in between.
                            DeviceStatusListener l = listener;
                            if (l != null) {
                                l.onDeviceError(61441);
                            }
                        } else {
                            DebugLog.i("Already EnableNotifyCharacteristic!");
                        }
                        // Reached both when notifications were enabled in time and after the error
                        // has been reported, so the retry budget starts over at 0.
                        retryCount = 0;
                    }
                }, 5000L);
                DeviceStatusListener l = listener;
                if (l != null) {
                    l.onConnectStatusChange(true);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setConnected(false);
                setNotifyEnabled(false);
                DebugLog.i("onConnectionStateChange, STATE_DISCONNECTED!");
                connectedDevice = null;
                DeviceStatusListener l = listener;
                if (l != null) {
                    l.onConnectStatusChange(false);
                }
            }
            DebugLog.i("onConnectionStateChange, status=" + status);
        }

        // Any read of either characteristic gets success with an empty value, whatever offset was
        // requested.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            DebugLog.i("onCharacteristicReadRequest");
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[0]);
        }

        // Writes to the writable characteristic are the inbound channel. A packet of at least 5
        // bytes that begins FF FE FD FC is a command whose fifth byte is the type; any other
        // packet is data for the transfer named by protocol.lastCommand.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // While not connected, nothing is answered or parsed.
            if (connected) {
                // The response goes out before parsing and echoes the characteristic's stored
                // value, not the bytes just written.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                // Packets starting with FF FE FD FC are commands, everything else is payload data
                if (value.length >= 5
                        && value[0] == (byte) 0xFF
                        && value[1] == (byte) 0xFE
                        && value[2] == (byte) 0xFD
                        && value[3] == (byte) 0xFC) {
                    DebugLog.i("processProtocol, type:" + value[4]);
                    // Type 20 carries an error code in the sixth byte; a 5-byte packet of this
                    // type is ignored.
                    if (value[4] == 20) {
                        if (value.length > 5) {
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onReceiveErrorCodeCallback(value[5]);
                            }
                        }
                    } else if (value[4] == 127) {
                        if (protocol.lastCommand != 1) {
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onReceiveFileProgress(100);
                            }
                        }
                        byte type = protocol.lastCommand;
                        if (type == 1) {
                            if (protocol.callback != null) {
                                // The text comes from protocol.bytesToString; receivedBytes is
                                // only cleared when a callback is set, and otherwise the bytes
                                // stay until the next start command clears them.
                                String text = protocol.bytesToString();
                                DebugLog.i("processOcr, str:" + text);
                                protocol.callback.onReviceOcrFinish(text);
                                protocol.receivedBytes.clear();
                            }
                        } else if (type == 3) {
                            DebugLog.i("processFileList");
                            if (protocol.callback != null) {
                                // Both the list and the index-to-name map are rebuilt, so a later
                                // type-2 start can only name files from the newest list.
                                protocol.fileList.clear();
                                protocol.fileNames.clear();
                                String text = protocol.bytesToString();
                                try {
                                    // Expects an object with a filelist array whose entries each
                                    // hold name, index, last_modified and isSdcardFile. A missing
                                    // key or malformed text throws, so no list is reported, though
                                    // entries parsed before the error stay in fileList and
                                    // fileNames and receivedBytes is still cleared below.
                                    JSONArray files = new JSONObject(text).getJSONArray("filelist");
                                    for (int n = 0; n < files.length(); n++) {
                                        FileItem item = new FileItem();
                                        JSONObject obj = files.getJSONObject(n);
                                        String name = obj.getString("name");
                                        long index = obj.getLong("index");
                                        String lastModified = obj.getString("last_modified");
                                        boolean isSdcard = obj.getBoolean("isSdcardFile");
                                        item.setFileName(name);
                                        item.setIndex(index);
                                        item.setLastModified(lastModified);
                                        item.setSdcard(isSdcard);
                                        protocol.fileList.add(item);
                                        protocol.fileNames.put(index, name);
                                    }
                                    protocol.callback.onReceiveFileList(protocol.fileList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                protocol.receivedBytes.clear();
                            }
                        } else if (type == 2) {
                            // For a file transfer, the stream opened at the type-2 start is closed
                            // and its absolute path reported; if that start found no name or the
                            // open failed, the stream is null and nothing is reported.
                            OutputStream out = protocol.fileOutputStream;
                            if (out != null) {
                                try {
                                    out.close();
                                    ProtocolCallback pl = protocol.callback;
                                    if (pl != null) {
                                        pl.onReceiveFileFinish(protocol.file.getAbsolutePath());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (type == 8) {
                            // Same parsing as the file list, but into recordList and recordNames,
                            // which type 11 later uses to name recorded files.
                            DebugLog.i("processRecordFileList");
                            if (protocol.callback != null) {
                                protocol.recordList.clear();
                                String text = protocol.bytesToString();
                                try {
                                    JSONArray files = new JSONObject(text).getJSONArray("filelist");
                                    for (int n = 0; n < files.length(); n++) {
                                        FileItem item = new FileItem();
                                        JSONObject obj = files.getJSONObject(n);
                                        String name = obj.getString("name");
                                        long index = obj.getLong("index");
                                        String lastModified = obj.getString("last_modified");
                                        boolean isSdcard = obj.getBoolean("isSdcardFile");
                                        item.setFileName(name);
                                        item.setIndex(index);
                                        item.setLastModified(lastModified);
                                        item.setSdcard(isSdcard);
                                        protocol.recordList.add(item);
                                        protocol.recordNames.put(index, name);
                                    }
                                    protocol.callback.onReceiveRecordFileList(protocol.recordList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                protocol.receivedBytes.clear();
                            }
                        } else if (type == 11) {
                            // Counterpart of the type-2 finish for recorded files started by type
                            // 11.
                            OutputStream out = protocol.fileOutputStream;
                            if (out != null) {
                                try {
                                    out.close();
                                    ProtocolCallback pl = protocol.callback;
                                    if (pl != null) {
                                        pl.onReceiveRecordFileFinish(protocol.file.getAbsolutePath());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // After any end packet lastCommand becomes 127, so later data packets go
                        // to receivedBytes instead of a file until a new start command arrives.
                        protocol.lastCommand = 127;
                    } else if (value[4] == 1) {
                        // Type 1 starts OCR text: the data packets that follow are collected in
                        // receivedBytes until the type-127 end.
                        protocol.lastCommand = 1;
                        protocol.receivedBytes.clear();
                        ProtocolCallback pl = protocol.callback;
                        if (pl != null) {
                            pl.onStartReceiveOcr();
                        }
                    } else {
                        byte type = value[4];
                        long index = 0L;
                        // Type 2 starts a file download and needs 9 bytes: the header, the type
                        // and a 4-byte index.
                        if (type == 2) {
                            if (value.length < 9) {
                                Log.e("TranslationPen BleSDK",
                                        "File protocal error, less than 9 item, no sufficient index data!");
                            } else {
                                protocol.lastCommand = 2;
                                protocol.receivedBytes.clear();
                                ProtocolCallback pl = protocol.callback;
                                if (pl != null) {
                                    pl.onStartReceiveFile();
                                }
                                // big-endian 32-bit file index follows the type byte
                                for (int n = 0; n < 4; n++) {
                                    // Each byte is masked to 0..255 before it is shifted in.
                                    // Example: index bytes 00 00 01 02 give 0x0102 = 258, and a
                                    // byte FF adds 255 rather than a negative value.
                                    index = index << 8 | value[n + 4 + 1] & 0xff;
                                }
                                // The previous stream reference is dropped first, so an unknown
                                // index, a rejected name or a failed open leaves it null, and the
                                // data packets of this transfer are then discarded.
                                protocol.fileOutputStream = null;
                                if (protocol.fileNames.containsKey(index)) {
                                    String name = protocol.fileNames.get(index);
                                    // The name sent by the device is only used if it resolves
                                    // inside the app's external cache directory.
                                    File target = resolveInCacheDir(name);
                                    if (target == null) {
                                        DebugLog.w("invalid file name: " + name);
                                        protocol.fileOutputStream = null;
                                    } else {
                                        protocol.file = target;
                                        try {
                                            protocol.fileOutputStream = new FileOutputStream(protocol.file);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else if (value[4] == 3) {
                            // Type 3 starts a file list; its JSON arrives as data packets.
                            protocol.lastCommand = 3;
                            protocol.receivedBytes.clear();
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onStartReceiveFileList();
                            }
                        } else if (value[4] == 4) {
                            // Type 4 reports a progress value taken from the sixth byte, passed on
                            // as a signed byte.
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onReceiveFileProgress(value[5]);
                            }
                        } else if (value[4] == 8) {
                            // Type 8 starts a recorded-file list, which is handled like type 3
                            // when the end packet arrives.
                            protocol.lastCommand = 8;
                            protocol.receivedBytes.clear();
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onStartReceiveRecordList();
                            }
                        } else if (value[4] == 11) {
                            // Type 11 is the recorded-file counterpart of type 2, with the same
                            // 9-byte minimum, index decoding and name lookup, but using
                            // recordNames.
                            if (value.length < 9) {
                                if (DebugLog.enabled) {
                                    Log.w("TranslationPen BleSDK",
                                            "File protocal error, less than 9 item, no sufficient index data!");
                                }
                            } else {
                                protocol.lastCommand = 11;
                                protocol.receivedBytes.clear();
                                ProtocolCallback pl = protocol.callback;
                                if (pl != null) {
                                    pl.onStartReceiveRecordFile();
                                }
                                // big-endian 32-bit file index follows the type byte
                                for (int n = 0; n < 4; n++) {
                                    index = index << 8 | value[n + 4 + 1] & 0xff;
                                }
                                protocol.fileOutputStream = null;
                                if (protocol.recordNames.containsKey(index)) {
                                    String name = protocol.recordNames.get(index);
                                    File target = resolveInCacheDir(name);
                                    if (target == null) {
                                        DebugLog.w("invalid file name: " + name);
                                        protocol.fileOutputStream = null;
                                    } else {
                                        protocol.file = target;
                                        try {
                                            protocol.fileOutputStream = new FileOutputStream(protocol.file);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else if (value[4] == 15) {
                            // Type 15 reports card status, which is true only when the sixth byte
                            // is exactly 1.
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onTfcardStatusChange(value[5] == 1);
                            }
                        } else if (value[4] == 0) {
                            // Types 0, 18 and 25 carry no data and only signal the callback; any
                            // other type is logged above and otherwise ignored.
                            DebugLog.i("receive heartbeat");
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onHeartbeatResponse();
                            }
                        } else if (value[4] == 18) {
                            DebugLog.i("is in connect phone module");
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onDevIsConnectToMobilePhoneModule();
                            }
                        } else if (value[4] == 25) {
                            DebugLog.i("device is ready");
                            ProtocolCallback pl = protocol.callback;
                            if (pl != null) {
                                pl.onDevIsReady();
                            }
                        }
                    }
                } else {
                    // Non-command packets are routed by the last start command: file and
                    // recorded-file transfers are written straight to disk, and everything else,
                    // including data after an end packet, is buffered byte by byte.
                    byte type = protocol.lastCommand;
                    if (type != 2 && type != 11) {
                        for (byte b : value) {
                            protocol.receivedBytes.add(b);
                        }
                    } else {
                        // A null stream means the transfer had no usable target, so its data is
                        // dropped.
                        OutputStream out = protocol.fileOutputStream;
                        if (out != null) {
                            try {
                                out.write(value);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Every descriptor write is acknowledged with success and its value echoed. Only the first
        // byte is compared with ENABLE_NOTIFICATION_VALUE, so 01 00 sets the flag, while an
        // indication value 02 00 or a disable value 00 00 leaves it as it was.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            DebugLog.i("onDescriptorWriteRequest, descriptor:" + descriptor.toString() + " preparedWrite:" + preparedWrite + " responseNeeded:" + responseNeeded + " offset:" + offset + " value:" + Arrays.toString(value));
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            if (value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
                setNotifyEnabled(true);
            }
            DebugLog.i("onDescriptorWriteRequest, hasEnableNotifyCharacteristic" + notifyEnabled);
        }

        // Paces outgoing data, with each completed notification triggering the next. After a 0x10
        // or 0x11 header the payload goes out in 251-byte packets that carry 250 payload bytes
        // each, then a last packet, then an empty end marker.
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            DebugLog.i("onNotificationSent, status: " + status);
            if (notifying) {
                // On the first callback after the header, the payload is encoded with the platform
                // default charset and streaming starts at chunk 0.
                if (pendingBytes == null) {
                    pendingBytes = payload.getBytes();
                    chunkIndex = 0;
                }
                if (pendingBytes != null && pendingBytes.length > 0) {
                    if (pendingBytes.length > 251) {
                        // Number of full chunks sent before the last one. Example: 600 bytes gives
                        // 599 / 250 = 2, so the chunks cover bytes 0-249 and 250-499 and the last
                        // packet holds the remaining 100.
                        int totalChunks = (pendingBytes.length - 1) / 250;
                        if (chunkIndex < totalChunks) {
                            // Each full chunk copies 250 bytes into a 251-byte array, leaving its
                            // final byte zero.
                            byte[] chunk = new byte[251];
                            System.arraycopy(pendingBytes, chunkIndex * 250, chunk, 0, 250);
                            sendNotify(chunk);
                            chunkIndex++;
                        } else {
                            // The last packet is one byte longer than the bytes that remain: for
                            // 600 bytes it is 101 long with a trailing zero, and for exactly 500
                            // bytes it is a full 251-byte packet.
                            byte[] lastChunk = new byte[pendingBytes.length - chunkIndex * 250 + 1];
                            System.arraycopy(pendingBytes, chunkIndex * 250, lastChunk, 0, pendingBytes.length - chunkIndex * 250);
                            sendNotify(lastChunk);
                            chunksDone = true;
                        }
                    } else {
                        // A payload of up to 251 bytes goes out as one packet with no extra byte.
                        sendNotify(pendingBytes);
                        chunksDone = true;
                    }
                }
                // The end marker is sent in the same callback. As an empty array it doesn't match
                // the header test in sendNotify, and notifying is cleared right after, so the
                // callback for the marker finds nothing more to send.
                if (chunksDone) {
                    sendNotify(new byte[0]);
                    pendingBytes = null;
                    notifying = false;
                    chunksDone = false;
                }
            }
        }
    };

    /**
     * Gets the manager and adapter from VtContextUtil's base context and registers stateReceiver
     * for adapter on and off broadcasts; release undoes the registration.
     */
    public BlePeripheral() {
        bluetoothManager = (BluetoothManager) VtContextUtil.getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = getManager().getAdapter();
        VtContextUtil.getBaseContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
    }

    /**
     * Returns the file for a name sent by the device only if its canonical path lies strictly
     * inside the external cache directory, and null otherwise or on an IOException. Example: with
     * base /base/cache, the name a.txt passes, while ../x resolves to /base/x and is rejected; a
     * name that resolves to the directory itself also fails, because the separator is part of the
     * prefix.
     */
    private static File resolveInCacheDir(String name) {
        File base = VtContextUtil.getBaseContext().getExternalCacheDir();
        File file = new File(base.getAbsolutePath() + File.separator + name);
        try {
            String basePath = base.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public BluetoothManager getManager() {
        return bluetoothManager;
    }

    public String getAdapterName() {
        return adapter.getName();
    }

    /**
     * Returns true only if the adapter was already on. Otherwise it asks the adapter to enable and
     * polls every 50 ms for at most 100 rounds, about 5 s, but returns false either way;
     * restartAdvertising doesn't check the result and tries to advertise anyway.
     */
    public boolean ensureBluetoothEnabled() {
        // Re-registers the state receiver only after release, so a released instance can be
        // started again without registering twice.
        if (stopped.getAndSet(false)) {
            VtContextUtil.getBaseContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (!adapter.isEnabled()) {
            DebugLog.i("bt not enable, start enable!");
            adapter.enable();
            int c = 0;
            while (!adapter.isEnabled() && c < 100) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                c++;
            }
            return false;
        }
        return true;
    }

    /**
     * Index of the next 250-byte chunk of pendingBytes, reset to 0 whenever a new payload starts.
     */
    public int chunkIndex = 0;

    /**
     * Sends data to the connected central through characteristicRead. A header packet of type 0x10
     * or 0x11 arms notifying so that onNotificationSent streams the payload afterwards; any other
     * header disarms it, and non-header data such as chunks and end markers leaves it unchanged.
     */
    public void sendNotify(byte[] data) {
        if (null == characteristicRead) {
            DebugLog.w("characteristicRead is null, can not send data, please check bluetooth connect!");
            return;
        }
        // 判断是头部还是数据/尾包（这里根据包头协议来标记）
        if (data != null && data.length >= 5
                && data[0] == (byte) 0xFF
                && data[1] == (byte) 0xFE
                && data[2] == (byte) 0xFD
                && data[3] == (byte) 0xFC) {
            notifying = false;
            if (data[4] == (byte) 0x10 || data[4] == (byte) 0x11) {
                notifying = true;
            }
        }
        // The value is stored even when the send below is skipped.
        characteristicRead.setValue(data);
        // Without a connection, a server or a device, the send is skipped and only logged; the
        // caller gets no indication.
        if ((this.connected) && gattServer != null && this.connectedDevice != null) {
            gattServer.notifyCharacteristicChanged(this.connectedDevice, this.characteristicRead, false);
            DebugLog.i("Do notify");
        } else {
            DebugLog.w("notifyCharacteristicChanged error, please connect ble first.");
            return;
        }
    }

    /**
     * Sends an empty notification, the same marker that onNotificationSent appends after the last
     * chunk.
     */
    public void sendEndMarker() {
        byte[] b = new byte[0];
        sendNotify(b);
    }

    /**
     * The advertising outcome drives the rest of setup: the GATT server is only opened or reopened
     * after a successful start.
     */
    public final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            DebugLog.i("onStartAdvertiseF:  " + errorCode);
            // ALREADY_STARTED is treated as success; the server is left as it is in that case.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                setAdvertising(true);
                DeviceStatusListener l = listener;
                if (l != null) {
                    l.onAdvertiseStatusChange(true);
                }
                return;
            }
            DeviceStatusListener l = listener;
            if (l != null) {
                l.onAdvertiseStatusChange(false);
            }
            setAdvertising(false);
        }

        // Builds the service with two characteristics. characteristicRead can be read and notified
        // and has the client configuration descriptor that the central writes to enable
        // notifications; characteristicWrite is also writable and receives the protocol packets.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            DebugLog.i("onStartAdvertiseSuccess: " + settingsInEffect.toString());
            setAdvertising(true);
            DeviceStatusListener l = listener;
            if (l != null) {
                l.onAdvertiseStatusChange(true);
            }

            // We now instantiate GATT server and its service
            BluetoothGattService gattService = new BluetoothGattService(GattUuids.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

            characteristicRead = new BluetoothGattCharacteristic(
                    GattUuids.WRITE_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ
            );
            characteristicRead.addDescriptor(new BluetoothGattDescriptor(
                    GattUuids.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));

            BluetoothGattCharacteristic characteristicWrite = new BluetoothGattCharacteristic(
                    GattUuids.NOTIFY_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ
            );

            gattService.addCharacteristic(characteristicRead);
            gattService.addCharacteristic(characteristicWrite);
            // Any earlier server is closed before a new one is opened, so repeated successes leave
            // only one server bound to the callback.
            if (gattServer != null) {
                gattServer.close();
            }
            gattServer = bluetoothManager.openGattServer(VtContextUtil.getBaseContext(), gattServerCallback);
            gattServer.clearServices();
            gattServer.addService(gattService);
        }
    };
    public final Object receiverLock = new Object();
    /**
     * Follows adapter power changes: STATE_ON restarts advertising, and STATE_OFF reports
     * disconnect and advertising off to the listener; the turning-on and turning-off states are
     * ignored.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state != BluetoothAdapter.STATE_OFF) {
                    if (state == BluetoothAdapter.STATE_ON) {
                        DebugLog.i("Bluetooth has open!!!");
                        restartAdvertising();
                    }
                } else {
                    DebugLog.i("Bluetooth has close!!!");
                    // A disconnect is reported only if a connection was recorded, and it is
                    // reported before the flag is cleared.
                    if (connected) {
                        DeviceStatusListener l = listener;
                        if (l != null) {
                            l.onConnectStatusChange(false);
                        }
                        setConnected(false);
                    }
                    setAdvertising(false);
                    DeviceStatusListener l = listener;
                    if (l != null) {
                        l.onAdvertiseStatusChange(false);
                    }
                }
            }
        }
    };

    /**
     * Tears down in a fixed order under receiverLock: stop advertising, send the end marker,
     * cancel the connection, clear services and close, with 50 ms pauses between the steps. It
     * then nulls the server so that later calls see it gone.
     */
    public void stopAdvertisingAndCloseServer() {
        synchronized (receiverLock) {
            adapter.getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
            setAdvertising(false);

            // If a connection to server is established, disconnect the connection.
            if (gattServer != null) {
                if (connected) {
                    if (connectedDevice != null) {
                        sendEndMarker();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        gattServer.cancelConnection(connectedDevice);
                        // connected is cleared here at once, without waiting for the disconnect
                        // callback.
                        setConnected(false);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gattServer.clearServices();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reset the gatt server connection.
                gattServer.close();
                gattServer = null;
            }
        }
    }

    /**
     * Makes sure the adapter is on and starts advertising, serialised on advertiseLock; a runtime
     * failure is reported as advertising off. Success only becomes known later, in
     * advertiseCallback.
     */
    public void restartAdvertising() {
        synchronized (advertiseLock) {
            try {
                ensureBluetoothEnabled();
                startAdvertising();
            } catch (Exception e) {
                e.printStackTrace();
                DeviceStatusListener l = listener;
                if (l != null) {
                    l.onAdvertiseStatusChange(false);
                }
            }
        }
    }

    /**
     * Full cycle used by the 5-second notification check: tear down, wait 500 ms, then advertise
     * again, all under restartLock so that two restarts cannot interleave.
     */
    public void restart() {
        synchronized (restartLock) {
            stopAdvertisingAndCloseServer();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            restartAdvertising();
        }
    }

    /**
     * Advertises a connectable, high-power, low-latency broadcast with no timeout, whose
     * advertising data and scan response both carry the uuid bytes as manufacturer data under the
     * same id.
     */
    public void startAdvertising() {
        if (uuid == null) {
            uuid = loadOrCreateUuid();
        }
        /* Set advertising params */
        DebugLog.i("Advertising, UUID:" + uuid);
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .build();
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        if (includeDeviceName) dataBuilder.setIncludeDeviceName(true);
        AdvertiseData data = dataBuilder.setIncludeTxPowerLevel(true).addManufacturerData(29814, uuid.getBytes()).build();
        AdvertiseData.Builder scanBuilder = new AdvertiseData.Builder();
        if (includeDeviceName) scanBuilder.setIncludeDeviceName(true);
        AdvertiseData scanResponse = scanBuilder.setIncludeTxPowerLevel(true).addManufacturerData(29814, uuid.getBytes()).build();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        // Without an LE advertiser, for example while the adapter is still off, failure is
        // reported at once and advertiseCallback never runs.
        if (advertiser == null) {
            DebugLog.w("bluetoothLeAdvertiser is null!");
            this.advertising = false;
            DeviceStatusListener l = this.listener;
            if (l != null) {
                l.onAdvertiseStatusChange(false);
            }
            return;
        }
        advertiser.startAdvertising(settings, data, scanResponse, this.advertiseCallback);
    }

    /**
     * Returns the identifier kept in uuid.txt in the external cache directory and creates it on
     * first use. An existing file supplies at most its first 8 bytes; if opening or reading
     * throws, the initial value is returned unchanged.
     */
    public String loadOrCreateUuid() {
        String uuidStr = "00000000";
        File file = new File(VtContextUtil.getBaseContext().getExternalCacheDir().getAbsolutePath() + File.separator + "uuid.txt");
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] buffer = new byte[8];
                fis.read(buffer);
                uuidStr = new String(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A new id is the last 8 characters of a random UUID string, which come from its final
            // 12-hex-digit group, so the result is 8 hex digits. If writing fails the id is still
            // returned, but the next call finds no file and makes a new one.
            uuidStr = UUID.randomUUID().toString();
            uuidStr = uuidStr.substring(uuidStr.length() - 8).replace("-", "");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(uuidStr.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return uuidStr;
    }

    /**
     * Count of consecutive connects that timed out without enabling notifications; once it reaches
     * 3, the next timeout reports an error instead of restarting.
     */
    public int retryCount = 0;

    private void setConnected(boolean c) {
        this.connected = c;
    }

    private void setAdvertising(boolean ad) {
        this.advertising = ad;
    }

    /**
     * Listener for connect, advertise and error events; a null listener silences them.
     */
    public void setCallback(DeviceStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Sends nothing unless a file list has already been received. Otherwise it stores the payload
     * that buildDeleteRequest makes for type 3 from the given indices and sends a 0x10 header,
     * whose bytes -1 to -4 are FF FE FD FC.
     */
    public void requestFileList(ArrayList<Integer> list) {
        ProtocolManager pro = ProtocolManager.getInstance();
        if (pro.fileList.size() == 0) {
            this.payload = "";
        } else {
            this.payload = pro.buildDeleteRequest(3, list);
        }
        // An empty built payload also stops here, before any header is sent.
        if (payload.isEmpty()) return;
        // The header starts the payload's streaming in onNotificationSent.
        byte[] b = {-1, -2, -3, -4, 0x10};
        sendNotify(b);
    }

    /**
     * Same flow as requestFileList, but for the recorded-file list, using type 8 and header 0x11.
     */
    public void requestRecordList(ArrayList<Integer> list) {
        ProtocolManager pro = ProtocolManager.getInstance();
        if (pro.recordList.size() == 0) {
            this.payload = "";
        } else {
            this.payload = pro.buildDeleteRequest(8, list);
        }
        if (payload.isEmpty()) return;
        // The header starts the payload's streaming in onNotificationSent.
        byte[] b = {-1, -2, -3, -4, 0x11};
        sendNotify(b);
    }

    /**
     * Final shutdown: unregisters the receiver once, drops pending handler tasks such as the
     * 5-second check, stops advertising, waits 100 ms, sends the end marker, cancels the
     * connection, closes the server, then clears both flags.
     */
    public void release() {
        // getAndSet makes a second release skip the unregister, which would otherwise throw for a
        // receiver that is no longer registered.
        if (!stopped.getAndSet(true)) {
            VtContextUtil.getBaseContext().unregisterReceiver(stateReceiver);
        }
        handler.removeCallbacksAndMessages(null);
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendEndMarker();
        if (null != gattServer) {
            if (connected && connectedDevice != null) {
                gattServer.cancelConnection(connectedDevice);
            }
            gattServer.close();
        }
        advertising = false;
        connected = false;
    }
}
