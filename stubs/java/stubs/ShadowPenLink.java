package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Stand-in for the phone's Bluetooth stack, the part Robolectric leaves out: a notification the
 * app's GATT server sends reaches the stand-in pen connected to that device, and then
 * onNotificationSent comes back, later on the main looper, as a phone's stack does. Like a real
 * link, it carries at most LINK_BYTES of one notification and cuts the rest. It also remembers the
 * server the app opened last, for the pen to connect to.
 */
@Implements(BluetoothGattServer.class)
public class ShadowPenLink extends ShadowBluetoothGattServer {
    static BluetoothGattServer lastOpened;
    /** The most one notification carries on the pen's link. */
    static final int LINK_BYTES = 251;

    @RealObject
    private BluetoothGattServer server;

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        lastOpened = server;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm) {
        byte[] sent = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        byte[] value = Arrays.copyOf(sent, Math.min(sent.length, LINK_BYTES));
        Handler main = new Handler(Looper.getMainLooper());
        StandInPen pen = StandInPen.at(device.getAddress());
        if (pen != null) {
            main.post(() -> pen.onNotified(value));
        }
        main.post(() -> getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
