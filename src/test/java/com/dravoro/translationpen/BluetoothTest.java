/*
 * Checks that after Bluetooth is switched off and on again the app advertises anew and a
 * StandInPen can then connect, as shown by the connection icon.
 */
package com.dravoro.translationpen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.StandInPen;

/**
 * Bluetooth turned off and on again. Its own class: the BLE library is a process-wide singleton,
 * and Maven runs each test class in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Gives StandInPen a fresh directory for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Bluetooth switched as the user does; turned off, the phone's stack drops its advertising. */
    static void bluetooth(int state) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        // Only switching off clears the advertiser's requests, through its cleanup method;
        // switching on leaves it to the app to advertise again.
        if (state == BluetoothAdapter.STATE_OFF) {
            ReflectionHelpers.callInstanceMethod(adapter.getBluetoothLeAdvertiser(), "cleanup");
        }
        // The app learns of the change through this ACTION_STATE_CHANGED broadcast; the 1 s idle
        // lets its receiver and whatever it posts run.
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Host.idle(Duration.ofSeconds(1));
    }

    @Test
    public void bluetoothTurnedOnAdvertisesAgainAndThePenConnects() throws Exception {
        MainActivity activity = AppTest.launch(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // The launch starts exactly one advertisement.
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        bluetooth(BluetoothAdapter.STATE_ON);
        // Exactly one again, so the app advertised once more after the ON broadcast.
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        new StandInPen(folder.getRoot()).connect(true);
        Host.idle(Duration.ofSeconds(1));
        ImageView connected = activity.findViewById(R.id.iv_is_connect);
        // Once the pen is connected, the icon's drawable must come from connect_image.
        assertEquals(R.mipmap.connect_image, shadowOf(connected.getDrawable()).getCreatedFromResId());
    }
}
