/*
 * Drives MainActivity under Robolectric from the outside: it gives the device NFC, ticks the terms
 * checkbox, presses dialog buttons and holds StandInCard tags to the reader, then reads back
 * views, toasts, started intents and logs. The terms must be accepted before a held card fills the
 * result layout; until then a card only raises a warning. Each helper that clicks idles the main
 * looper so posted work has run before the assertions.
 */
package com.valrotia.creditnfc;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrotia.creditnfc.stubs.ShadowStandInIsoDep;
import com.valrotia.creditnfc.stubs.StandInCard;
import com.valrotia.creditnfc.stubs.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class MainActivityTest {

    private static final String VISA = "stubs/cards/visa.properties";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * NFC is given before setup, which runs create, start, resume and visible, so the activity
     * meets NFC hardware from its first callback.
     */
    @Before
    public void start() {
        StandInReader.giveDeviceNfc();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void opensWithReadViewAndReaderModeUntilPaused() {
        assertScreen(View.VISIBLE, View.GONE);
        assertTrue(nfc().isInReaderMode());
        controller.pause();
        assertFalse(nfc().isInReaderMode());
    }

    @Test
    public void opensPausesAndResumesOnADeviceWithoutNfc() {
        // The activity built in start is replaced by one made after the hardware is switched off,
        // so the no-NFC paths of create, pause and resume all run.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        assertScreen(View.VISIBLE, View.GONE);
    }

    @Test
    public void declineSaysTheAppCannotBeUsedAndFinishes() {
        press(tickTerms(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.cannot_use_app_without_rules), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eulaAsksToViewThePageOrSaysThereIsNoBrowser() {
        press(tickTerms(), AlertDialog.BUTTON_NEUTRAL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.app-vendor.example/eula.html", view.getDataString());

        // With checkActivities on, Robolectric throws when no activity resolves the view intent,
        // which drives the second press into the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        press(tickTerms(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.no_browser_to_open_this_page), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardBeforeTheTermsAreAcceptedOpensTheWarning() throws IOException {
        // The terms are never ticked here, so the card only opens the warning and the read view
        // stays up.
        StandInReader.hold(activity, new StandInCard(StandInCard.read(VISA)));
        ShadowAlertDialog warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.terms), warning.getTitle());
        assertEquals(activity.getString(R.string.terms_not_accepted_warning), warning.getMessage());
        assertScreen(View.VISIBLE, View.GONE);
    }

    @Test
    public void readsACardAndClearsIt() throws IOException {
        press(tickTerms(), AlertDialog.BUTTON_POSITIVE);
        // The expected texts come from the visa card file as StandInCard serves it over APDUs; the
        // count comes from the transaction counter it returns for GET DATA.
        StandInReader.hold(activity, new StandInCard(StandInCard.read(VISA)));
        assertEquals("4921 8184 1234 5670", text(R.id.creditCardNumberTV));
        assertEquals("3/2028", text(R.id.expirationDateTV));
        assertEquals("VISA CREDIT", text(R.id.cardLabelTV));
        assertEquals("JANE", text(R.id.ownerNameTV));
        assertEquals("17 transactions", text(R.id.transactionCountTV));
        assertEquals("Type: VISA", text(R.id.cardTypeTV));
        assertScreen(View.GONE, View.VISIBLE);

        View clear = activity.findViewById(R.id.clearBtn);
        // The clear button gets a down and an up event at the same point, 10 ms apart, as a tap
        // would send them, rather than a performClick.
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        assertScreen(View.VISIBLE, View.GONE);
    }

    @Test
    public void aFailedReadLeavesTheScreenAsItWas() throws IOException {
        press(tickTerms(), AlertDialog.BUTTON_POSITIVE);
        Properties unknownScheme = StandInCard.read(VISA);
        // StandInCard still selects this AID, because select compares the name with the same
        // property; the test expects such a read to leave the number empty and the read view
        // showing.
        unknownScheme.setProperty("aid", "A0000009991010");
        StandInReader.hold(activity, new StandInCard(unknownScheme));
        assertEquals("", text(R.id.creditCardNumberTV));
        assertScreen(View.VISIBLE, View.GONE);
    }

    @Test
    public void onErrorLogsTheMessageOrAFixedTextAndKeepsReaderMode() {
        activity.onError(new IOException("Tag was lost."));
        activity.onError(new IOException());
        // Idling lets work posted by onError finish before the log is read; the exception without
        // a message is expected to log the fixed text instead.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = ShadowLog.getLogsForTag("MainActivity").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logged.containsAll(List.of("Tag was lost.", "Communication error, please try again")));
        assertTrue(nfc().isInReaderMode());
    }

    private ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    /**
     * Unchecking first makes setChecked(true) a real change, so the checked listener runs even
     * when the box was already ticked; the latest dialog is expected to be the terms dialog it
     * opened.
     */
    private AlertDialog tickTerms() {
        CheckBox terms = activity.findViewById(R.id.usageTermsCB);
        terms.setChecked(false);
        terms.setChecked(true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, so toasts, started activities
        // and finishing are in place for the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The read view and the result layout are expected to swap, one VISIBLE and the other GONE.
     */
    private void assertScreen(int readView, int results) {
        assertEquals(readView, activity.findViewById(R.id.readNfcView).getVisibility());
        assertEquals(results, activity.findViewById(R.id.scanResultLinearLayout).getVisibility());
    }
}
