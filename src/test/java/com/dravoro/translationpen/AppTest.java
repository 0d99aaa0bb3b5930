/*
 * Drives MainActivity through Host.launch with no pen connected and checks the home page: the
 * first-run and disconnected dialogs, the saved home text and languages, delete, share, read
 * aloud, the about page and back navigation. The static helpers launch, dialog, dialogText, press,
 * click and chooser are reused by the other test classes. press and click each run 500 ms of the
 * main looper after the click, so work the app posts in response has happened before the test
 * reads the screen.
 */
package com.dravoro.translationpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** The app on its own, with no pen: launch, home text, languages, about and back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Host.launch also answers the permission prompt with grant, reports the speech engine ready
     * and idles 1.5 s before the activity is returned.
     */
    static MainActivity launch(boolean grant) throws Exception {
        return (MainActivity) Host.launch(grant).get();
    }

    /**
     * The newest dialog any code showed, cast to the platform AlertDialog; a dialog of another
     * class fails the cast.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Reads the text from the custom view's dialog_view_text rather than from the AlertDialog
     * message, and fails first if the latest dialog is no longer showing.
     */
    static String dialogText(MainActivity activity) {
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_view_text)).getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        Host.idle(Duration.ofMillis(500));
    }

    static void click(MainActivity activity, int id) {
        // performClick returns true only when the view has a click listener, so this also fails
        // for a view the app never wired.
        assertTrue(activity.findViewById(id).performClick());
        Host.idle(Duration.ofMillis(500));
    }

    static Intent chooser(MainActivity activity) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so activities started before the
        // chooser are consumed and skipped; the result is the intent the chooser wraps.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        throw new AssertionError("no chooser started");
    }

    @Test
    public void laterStartsShowTheDisconnectedDialogAndTheSavedText() throws Exception {
        MainActivity first = launch(true);
        // A fresh app shows the first-run dialog; the text typed under it is what the second
        // launch must restore.
        assertEquals(first.getString(R.string.str_firstin), dialogText(first));
        ((EditText) first.findViewById(R.id.ed_home_scan)).setText("kept text");
        press(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the first-run dialog brings up the disconnected dialog, since no pen is
        // connected.
        assertEquals(first.getString(R.string.str_disconnected_title), dialogText(first));

        // Within one test the app's stored state survives, so this second launch is no longer a
        // first run and goes straight to the disconnected dialog.
        MainActivity second = launch(true);
        assertEquals(second.getString(R.string.str_disconnected_title), dialogText(second));
        assertEquals("kept text", ((EditText) second.findViewById(R.id.ed_home_scan)).getText().toString());
        assertTrue(second.findViewById(R.id.tab_share_image).isEnabled());
    }

    @Test
    public void aDeniedPermissionShowsThePermissionDialogWhoseCancelCloses() throws Exception {
        // Denying the prompt leaves the permission dialog up, and its negative button finishes the
        // activity.
        ActivityController<? extends Activity> controller = Host.launch(false);
        MainActivity activity = (MainActivity) controller.get();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_permission_message), shadowOf(dialog).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // The service was never bound; the activity is destroyed all the same.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void deleteAsksThenEmptiesTheHomeText() throws Exception {
        MainActivity activity = launch(true);
        EditText text = activity.findViewById(R.id.ed_home_scan);
        text.setText("to delete");
        // Delete asks for confirmation first; the positive answer clears the text, disables the
        // delete icon and stores the empty string under EditContent in the user preferences.
        click(activity, R.id.tab_del);
        assertEquals(activity.getString(R.string.str_homedel), dialogText(activity));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", text.getText().toString());
        assertFalse(activity.findViewById(R.id.tab_del_image).isEnabled());
        assertEquals("", activity.getSharedPreferences("user", 0).getString("EditContent", null));
    }

    @Test
    public void shareSendsTheHomeText() throws Exception {
        MainActivity activity = launch(true);
        ((EditText) activity.findViewById(R.id.ed_home_scan)).setText("to share");
        click(activity, R.id.tab_share_image);
        // The app wraps an ACTION_SEND intent in a chooser, and the home text travels as
        // EXTRA_TEXT.
        Intent send = chooser(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("to share", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readAloudSpeaksInTheHomeLanguageOrSaysItIsNotSupported() throws Exception {
        MainActivity activity = launch(true);
        ((EditText) activity.findViewById(R.id.ed_home_scan)).setText("Bonjour");
        ((Spinner) activity.findViewById(R.id.sp_home_lang)).setSelection(2);
        // Position 2 of the home list is the language the later assertion expects as French;
        // idling lets the selection listener run.
        Host.idle(Duration.ofMillis(100));
        // The app's engine, already reported ready by Host.launch.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        click(activity, R.id.tab_reading);
        // The shadow engine starts with no languages available, so reading is refused with a toast
        // and nothing is spoken.
        assertEquals(activity.getString(R.string.str_no_support), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(tts).getLastSpokenText());

        // The engine has French (Canada): plain French is then available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CANADA_FRENCH);
        // tab_reading_image reads aloud just as tab_reading does.
        click(activity, R.id.tab_reading_image);
        assertEquals("Bonjour", shadowOf(tts).getLastSpokenText());
        // The engine is set to plain French, not to the Canadian locale that was added.
        assertEquals(Locale.FRENCH, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void bothLanguagesAreKeptAcrossARestart() throws Exception {
        MainActivity first = launch(true);
        ((Spinner) first.findViewById(R.id.sp_home_lang)).setSelection(3);
        ((Spinner) first.findViewById(R.id.sp_translation_lang)).setSelection(4);
        Host.idle(Duration.ofMillis(100));

        MainActivity second = launch(true);
        // The positions 3 and 4 chosen on the first launch are restored on the second.
        assertEquals(3, ((Spinner) second.findViewById(R.id.sp_home_lang)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) second.findViewById(R.id.sp_translation_lang)).getSelectedItemPosition());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        MainActivity activity = launch(true);
        // The about page replaces home and shows the version text.
        click(activity, R.id.tab_about);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_layout).getVisibility());
        assertEquals("1.20.166", ((TextView) activity.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void backReturnsHomeFromEachPageAndLeavesFromHome() throws Exception {
        MainActivity activity = launch(true);
        ((EditText) activity.findViewById(R.id.ed_home_scan)).setText("text");
        // The translate and about pages each hide home, and back returns home from each.
        for (int page : new int[] {R.id.tab_translate, R.id.tab_about}) {
            click(activity, page);
            assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
            activity.onBackPressed();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());
        }
        click(activity, R.id.tab_about);
        // The about page's own back icon also returns home.
        click(activity, R.id.iv_about_back);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());
        assertFalse(activity.isFinishing());
        // Back pressed on home finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
