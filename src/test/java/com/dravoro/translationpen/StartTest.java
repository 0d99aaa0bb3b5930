/*
 * Checks the very first launch: the first-run dialog, read from its custom text view, is showing
 * while the home page stays visible beneath it.
 */
package com.dravoro.translationpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheFirstRunDialogOverHome() throws Exception {
        // Robolectric gives each test a fresh application, so this launch counts as the first run.
        MainActivity activity = (MainActivity) Host.launch(true).get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_firstin),
                ((TextView) dialog.findViewById(R.id.dialog_view_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());
    }
}
