/*
 * Checks the translate page against TranslationStandIn, which is started at the app's
 * cloud_translation_base_url, records each text it is asked for in asked, and answers with the
 * text prefixed by the language pair. Before each test the home text is two sentences on two
 * lines. Tests then wait with awaitTranslation, because the answer takes real time to arrive and
 * appears only once the main looper runs.
 */
package com.dravoro.translationpen;

import static com.dravoro.translationpen.AppTest.click;
import static com.dravoro.translationpen.AppTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.Host;
import stubs.TranslationStandIn;

/** The translate page, through RequestUtil's client and the translation stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private TranslationStandIn service;
    private MainActivity activity;
    private TextView translation;

    @Before
    public void launchWithText() throws Exception {
        service = TranslationStandIn.start(Host.app().getString(R.string.cloud_translation_base_url));
        // The list is cleared so that a test sees only the requests it caused.
        service.asked.clear();
        activity = AppTest.launch(true);
        ((EditText) activity.findViewById(R.id.ed_home_scan)).setText("Hello there.\nGood morning.");
        translation = activity.findViewById(R.id.tv_translation);
    }

    private void awaitTranslation(String expected) throws InterruptedException {
        try {
            // Host.await keeps running the main looper for up to 30 s of real time; on timeout,
            // assertEquals reports the expected and the actual text instead of a bare timeout.
            Host.await(() -> translation.getText().toString().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, translation.getText().toString());
        }
    }

    @Test
    public void theTextIsTranslatedPieceByPieceAndShownBesideTheOriginal() throws Exception {
        click(activity, R.id.tab_translate);
        // The default languages are English to Chinese (zh-CN), and the two answers are joined
        // with a newline; the first line ends with a space where its piece ended with a newline.
        awaitTranslation("[en>zh-CN] Hello there. \n[en>zh-CN] Good morning.");
        // The text is sent as two pieces, with the newline kept on the first.
        assertEquals(List.of("Hello there.\n", "Good morning."), service.asked);
        assertEquals("Hello there.\nGood morning.", ((TextView) activity.findViewById(R.id.tv_original)).getText().toString());
        assertEquals("English", ((TextView) activity.findViewById(R.id.tv_original_lang)).getText().toString());
    }

    @Test
    public void changingALanguageTranslatesAgainAndTheSameLanguageCopies() throws Exception {
        click(activity, R.id.tab_translate_image);
        awaitTranslation("[en>zh-CN] Hello there. \n[en>zh-CN] Good morning.");
        Spinner target = activity.findViewById(R.id.sp_translation_lang);
        // Position 2 of the target list is French; changing the target alone starts a new
        // translation.
        target.setSelection(2, false);
        awaitTranslation("[en>fr] Hello there. \n[en>fr] Good morning.");

        service.asked.clear();
        // Position 0 is English, the same as the source, so the original is copied without any
        // request.
        target.setSelection(0, false);
        Host.idle(Duration.ofMillis(500));
        assertEquals("Hello there.\nGood morning.", translation.getText().toString());
        assertTrue(service.asked.isEmpty());
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the translate tab shows the no-net dialog and sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.tab_translate);
        assertEquals(activity.getString(R.string.str_no_net), dialogText(activity));
        assertEquals("", translation.getText().toString());
        assertTrue(service.asked.isEmpty());
    }

    @Test
    public void eachSideReadsAloudInItsOwnLanguage() throws Exception {
        // The shadow engine speaks only in languages made available, so both sides' locales are
        // added first.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        click(activity, R.id.tab_translate);
        awaitTranslation("[en>zh-CN] Hello there. \n[en>zh-CN] Good morning.");

        click(activity, R.id.iv_original_reading);
        assertEquals("Hello there.\nGood morning.", shadowOf(tts).getLastSpokenText());
        // The original side reads in English and the translated side in Chinese.
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
        click(activity, R.id.iv_translation_reading);
        assertEquals("[en>zh-CN] Hello there. \n[en>zh-CN] Good morning.", shadowOf(tts).getLastSpokenText());
        assertEquals("zh", shadowOf(tts).getCurrentLanguage().getLanguage());
    }
}
