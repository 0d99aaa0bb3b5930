package com.dravoro.translationpen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import stubs.Host;
import stubs.StandInPen;

/**
 * Leaving the app and starting it again. Its own class: the BLE library is a process-wide
 * singleton, and Maven runs each test class in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void leavingRightAfterThePenConnectsStopsAdvertisingUntilTheNextStart() throws Exception {
        ActivityController<? extends Activity> first = Host.launch(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        StandInPen pen = new StandInPen(folder.getRoot());
        // The link is up but notifications are not on yet, so a restart is due 5 s later.
        pen.connect(false);
        Host.idle(Duration.ofSeconds(1));
        Host.leave(first);
        Host.idle(Duration.ofSeconds(6));
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        MainActivity second = AppTest.launch(true);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        BluetoothTest.bluetooth(BluetoothAdapter.STATE_OFF);
        BluetoothTest.bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        pen.connect(true);
        Host.idle(Duration.ofSeconds(1));
        ImageView connected = second.findViewById(R.id.iv_is_connect);
        assertEquals(R.mipmap.connect_image, shadowOf(connected.getDrawable()).getCreatedFromResId());
    }
}
