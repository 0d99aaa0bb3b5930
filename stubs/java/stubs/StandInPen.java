/*
 * Plays the pen's side of the link in Robolectric tests. connect attaches to the server
 * ShadowPenLink saw last and, when asked, subscribes to notifications. Each packet the pen sends
 * enters as a write request on the server's write characteristic, while onNotified reads what the
 * app notifies back. A command is FF FE FD FC, a type byte and optional bytes; data goes in
 * CHUNK-byte pieces and ends with command 127. Lists, files and deletes use only the folder given
 * to the constructor.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import ble.GattUuids;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Stand-in for the translation pen, a device this machine lacks: a BLE central that connects to
 * the app's GATT server through Robolectric's shadow and speaks the pen's packets, a command
 * (FF FE FD FC, its type, its data), data packets, and type 127 to end. Its files live in a
 * folder: extract/ and record/, and on its TF card tfcard/extract/ and tfcard/record/. Every
 * index, list and file it sends is read from that folder; a delete removes the files.
 */
public class StandInPen {
    public static final int EXTRACT = 3;
    public static final int RECORD = 8;
    private static final int CHUNK = 180;
    private static final Map<String, StandInPen> PENS = new HashMap<>();

    private final File folder;
    private final BluetoothDevice device;
    private BluetoothGattServer server;
    private int requestId;
    private boolean tfCard = true;
    private boolean ocrRequested;
    private int deleteType;
    private ByteArrayOutputStream deletePayload;
    /** The commands the app sent, by type, in order. */
    public final List<Integer> commands = new ArrayList<>();

    public StandInPen(File folder) {
        this.folder = folder;
        // Every instance takes the same fixed address, so PENS keeps only the most recently built
        // pen, and at() finds only that one.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        PENS.put(device.getAddress(), this);
    }

    static StandInPen at(String address) {
        return PENS.get(address);
    }

    /** Connects to the server the app opened last; ready tells the app the pen is ready. */
    public void connect(boolean enableNotifications) {
        server = ShadowPenLink.lastOpened;
        shadow().notifyConnection(device);
        if (enableNotifications) {
            BluetoothGattDescriptor config = characteristic(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    .getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
            shadow().getGattServerCallback().onDescriptorWriteRequest(device, ++requestId, config, false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            command(25);
        }
    }

    public void disconnect() {
        shadow().notifyDisconnection(device);
    }

    /** Scanned text reaches the app only while it has asked for OCR. */
    public void scan(String text) {
        if (ocrRequested) {
            command(1);
            data(text.getBytes(StandardCharsets.UTF_8));
            command(127);
        }
    }

    public void setTfCard(boolean inserted) {
        tfCard = inserted;
        command(15, inserted ? 1 : 0);
    }

    public void reportError(int code) {
        command(20, code);
    }

    public void heartbeat() {
        command(0);
    }

    /** The files of one kind, EXTRACT or RECORD: the pen's own first, then the TF card's. */
    public List<File> files(int kind) {
        String name = kind == EXTRACT ? "extract" : "record";
        List<File> all = new ArrayList<>(sorted(new File(folder, name)));
        if (tfCard) {
            all.addAll(sorted(new File(folder, "tfcard/" + name)));
        }
        return all;
    }

    private static List<File> sorted(File dir) {
        File[] found = dir.listFiles(File::isFile);
        if (found == null) {
            return new ArrayList<>();
        }
        Arrays.sort(found);
        return Arrays.asList(found);
    }

    /** What the app notified: a command, a data packet, or the empty end marker. */
    void onNotified(byte[] value) {
        boolean isCommand = value.length >= 5 && value[0] == -1 && value[1] == -2 && value[2] == -3 && value[3] == -4;
        if (!isCommand) {
            if (deletePayload != null) {
                if (value.length == 0) {
                    delete();
                } else {
                    deletePayload.write(value, 0, value.length);
                }
            }
            return;
        }
        int type = value[4] & 0xFF;
        commands.add(type);
        switch (type) {
            case 7:
                ocrRequested = true;
                break;
            case 22:
                ocrRequested = false;
                break;
            case 5:
                sendList(EXTRACT);
                break;
            case 9:
                sendList(RECORD);
                break;
            case 6:
                sendFile(EXTRACT, value);
                break;
            case 10:
                sendFile(RECORD, value);
                break;
            case 0x10:
            case 0x11:
                deleteType = type == 0x10 ? EXTRACT : RECORD;
                deletePayload = new ByteArrayOutputStream();
                break;
            default:
                break;
        }
    }

    private void sendList(int kind) {
        JSONArray list = new JSONArray();
        List<File> files = files(kind);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                list.put(new JSONObject()
                        .put("name", file.getName())
                        .put("index", i + 1)
                        .put("last_modified", format.format(file.lastModified()))
                        .put("isSdcardFile", file.getParentFile().getParentFile().getName().equals("tfcard")));
            }
            command(kind);
            data(new JSONObject().put("filelist", list).toString().getBytes(StandardCharsets.UTF_8));
            command(127);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file asked for by its big-endian index; an index the pen lacks gets error code 3. */
    private void sendFile(int kind, byte[] request) {
        int index = (request[5] & 0xFF) << 24 | (request[6] & 0xFF) << 16 | (request[7] & 0xFF) << 8 | (request[8] & 0xFF);
        List<File> files = files(kind);
        if (index < 1 || index > files.size()) {
            reportError(3);
            return;
        }
        try {
            byte[] content = Files.readAllBytes(files.get(index - 1).toPath());
            command(kind == EXTRACT ? 2 : 11, request[5], request[6], request[7], request[8]);
            data(content);
            command(127);
        } catch (IOException e) {
            reportError(3);
        }
    }

    /** {"delete":[{"index":…,"isSdcard":…}]}: removes those files, then sends the new list. */
    private void delete() {
        // An empty notification ends the delete payload; whitespace and every NUL byte are removed
        // before parsing, and an index outside the current list is skipped without an error.
        String text = new String(deletePayload.toByteArray(), StandardCharsets.UTF_8).trim().replace("\0", "");
        deletePayload = null;
        List<File> files = files(deleteType);
        try {
            JSONArray items = new JSONObject(text).getJSONArray("delete");
            for (int i = 0; i < items.length(); i++) {
                int index = items.getJSONObject(i).getInt("index");
                if (index >= 1 && index <= files.size()) {
                    files.get(index - 1).delete();
                }
            }
        } catch (JSONException e) {
            reportError(3);
            return;
        }
        sendList(deleteType);
    }

    private void command(int type, int... data) {
        byte[] packet = new byte[5 + data.length];
        packet[0] = -1;
        packet[1] = -2;
        packet[2] = -3;
        packet[3] = -4;
        packet[4] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            packet[5 + i] = (byte) data[i];
        }
        write(packet);
    }

    private void data(byte[] bytes) {
        for (int start = 0; start < bytes.length; start += CHUNK) {
            write(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK)));
        }
    }

    private void write(byte[] packet) {
        shadow().notifyOnCharacteristicWriteRequest(device, ++requestId,
                characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE), false, true, 0, packet);
    }

    private BluetoothGattCharacteristic characteristic(int property) {
        BluetoothGattService service = server.getService(GattUuids.SERVICE_UUID);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & property) != 0 && (property != BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)) {
                return c;
            }
        }
        throw new IllegalStateException("no characteristic with property " + property);
    }

    private ShadowBluetoothGattServer shadow() {
        return shadowOf(server);
    }
}
