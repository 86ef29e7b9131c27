/*
 * Reads a contactless EMV payment card and shows its number, expiry, label, holder, transaction
 * count and type on one screen. While the activity is resumed, NFC reader mode for NFC-A tags is
 * on, and each tag arrives in onTagDiscovered. There, once the usage terms are accepted in the
 * dialog that the checkbox opens, the tag is wrapped as IsoDep and passed to tagParser. tagParser
 * runs the emvnfccard EmvTemplate parser over a PcscProvider and fills a fresh CardObject.
 * setCardDetails then copies that object into the text views on the UI thread and swaps the start
 * view for the results view, and the clear button swaps them back.
 */
package com.valrotia.creditnfc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.github.devnied.emvnfccard.model.Application;
import com.github.devnied.emvnfccard.model.EmvCard;
import com.github.devnied.emvnfccard.parser.EmvTemplate;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements OnMessageReceived, NfcAdapter.ReaderCallback {

    private static final String TAG = "MainActivity";

    // UI
    private TextView creditCardNumberTV;
    private TextView expirationDateTV;
    private TextView cardLabelTV;
    private TextView ownerNameTV;
    private TextView transactionCountTV;
    private TextView cardTypeTV;
    private AppCompatCheckBox usageTermsCB;
    private LinearLayoutCompat readNfcView;
    /**
     * Starts hidden in onCreate and becomes visible only after a card has been read and shown.
     */
    private LinearLayoutCompat scanResultLinearLayout;

    // Animations
    private AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Each fade instance is shared by whichever view runs it, and transitionHelper sets its
     * duration again on every use.
     */
    private AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

    // NFC
    private NfcAdapter nfcAdapter;

    // Other
    private boolean termsAccepted = false;
    /**
     * Can stay null if the system returns no vibrator service, which is why vibrate() checks it
     * before use.
     */
    private Vibrator vibrator = null;

    /**
     * tagParser replaces this with a new object on every read, so fields from a previous card
     * never carry over to the next one.
     */
    private CardObject cardObject = new CardObject();


    /**
     * onPause clears nfcAdapter, so on every resume after the first, the adapter is fetched again
     * here before reader mode is turned back on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            try {
                // This blocks the calling thread for 500 ms after the adapter is fetched; an
                // interruption is only logged.
                Thread.sleep(500);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if (nfcAdapter != null) {
            // Passing FLAG_READER_NFC_A limits discovery to NFC-A tags. The null extras Bundle
            // keeps the platform defaults, and each discovered tag is delivered to onTagDiscovered
            // through this activity's ReaderCallback.
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    /**
     * Reader mode is turned off and the adapter reference dropped, so no tags are delivered while
     * paused and onResume must re-fetch the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
        nfcAdapter = null;
    }

    /**
     * Binds views, wires the terms checkbox and the clear button, and fetches the NFC adapter;
     * reader mode itself is only enabled later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Window manager flag to keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Vibrator
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Single tap
        final GestureDetector gestureDetector = new GestureDetector(this, new SingleTapDetector());

        // Terms
        usageTermsCB = findViewById(R.id.usageTermsCB);

        // Read view and scan results installed
        readNfcView = findViewById(R.id.readNfcView);
        scanResultLinearLayout = findViewById(R.id.scanResultLinearLayout);
        // Only the start view shows at launch; hideShowStartViews(true) reveals the results after
        // a successful read.
        scanResultLinearLayout.setVisibility(View.GONE);

        // UI
        final AppCompatButton clearBtn = findViewById(R.id.clearBtn);

        creditCardNumberTV = findViewById(R.id.creditCardNumberTV);
        expirationDateTV = findViewById(R.id.expirationDateTV);
        cardLabelTV = findViewById(R.id.cardLabelTV);
        ownerNameTV = findViewById(R.id.ownerNameTV);
        transactionCountTV = findViewById(R.id.transactionCountTV);
        cardTypeTV = findViewById(R.id.cardTypeTV);

        // Checkbox
        usageTermsCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only checking the box opens the terms dialog; unchecking it does nothing here, and
            // termsAccepted changes only through the dialog's accept button.
            if(isChecked) {
                String termsTitle = "Usage terms";
                String termsMsg = "• Only use with expired cards to avoid possible harm.\n" +
                        "• Only use with cards you own or you have permission for.\n" +
                        "• You don't use application for malicious purposes.\n" +
                        "• You accept provided End User License Agreement.";
                termsDialog(termsTitle, termsMsg);
            }
        });


        // When pressed
        clearBtn.setOnTouchListener((v, event) -> {
            // A press scales the button down to 0.8 over BUTTON_ANIMATION_MILLIS (80 ms). Release
            // scales it back to 1.0, returns to the start view and vibrates, so the clear action
            // fires on ACTION_UP.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(clearBtn, "scaleX", 1.0f);
                    ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(clearBtn, "scaleY", 1.0f);
                    scaleXUp.setDuration(Constants.BUTTON_ANIMATION_MILLIS);
                    scaleYUp.setDuration(Constants.BUTTON_ANIMATION_MILLIS);
                    AnimatorSet scaleUp = new AnimatorSet();
                    scaleUp.play(scaleXUp).with(scaleYUp);
                    scaleUp.start();
                    clearBtn.setPressed(false);
                    hideShowStartViews(false);
                    vibrate();
                    break;
                case MotionEvent.ACTION_DOWN:
                    ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(clearBtn, "scaleX", 0.8f);
                    ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(clearBtn, "scaleY", 0.8f);
                    scaleXDown.setDuration(Constants.BUTTON_ANIMATION_MILLIS);
                    scaleYDown.setDuration(Constants.BUTTON_ANIMATION_MILLIS);
                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.play(scaleXDown).with(scaleYDown);
                    scaleDown.start();
                    clearBtn.setPressed(true);
                    break;
            }
            // The touch result is whatever the gesture detector reports, which uses
            // SingleTapDetector for tap handling.
            return gestureDetector.onTouchEvent(event);
        });


        // NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

    }


    /**
     * This reader-mode callback comes from the NFC service rather than the UI thread, so every UI
     * work it triggers goes through runOnUiThread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        if (termsAccepted) {
            // IsoDep.get returns null for a tag that does not support ISO-DEP.
            final IsoDep isoDep = IsoDep.get(tag);
            vibrate();
            tagParser(isoDep);
        } else {
            // Without accepted terms the card is never read; each tap only shows a warning dialog.
            runOnUiThread(() -> genericErrorDialog(getString(R.string.terms), getString(R.string.terms_not_accepted_warning)));
        }
    }

    /**
     * Gives a 25 ms buzz, both when a tag is taken for reading and when the clear button is
     * released.
     */
    private void vibrate() {
        if (vibrator != null) {
            vibrator.vibrate(25);
        }
    }


    /**
     * Read card
     */
    private void tagParser(IsoDep isoDep) {
        try {
            // Any exception thrown before setCardDetails leaves this object partly filled and
            // unshown, since the views update only at the end of the try block.
            cardObject = new CardObject();

            PcscProvider provider = new PcscProvider(isoDep);

            // The config asks the parser to read in contactless mode, to try every application ID,
            // to read transaction logs and CPLC data, to keep the default parsers, and to read the
            // tag's "at" bytes through PcscProvider.getAt.
            EmvTemplate.Config config = EmvTemplate.Config()
                    .setContactLess(true)
                    .setReadAllAids(true)
                    .setReadTransactions(true)
                    .setReadCplc(true)
                    .setRemoveDefaultParsers(false)
                    .setReadAt(true);

            EmvTemplate parser = EmvTemplate.Builder().setProvider(provider)
                    .setConfig(config)
                    .build();

            // This call blocks while the parser exchanges APDU commands with the card through
            // PcscProvider.transceive.
            EmvCard card = parser.readEmvCard();


            logOutput("Card number", card.getCardNumber());
            logOutput("Card Bic", card.getBic());
            logOutput("Card FN", card.getHolderFirstname());
            logOutput("Card LN", card.getHolderLastname());
            logOutput("Card Iban", card.getIban());
            logOutput("Card Expire", String.valueOf(card.getExpireDate()));
            logOutput("Card State", String.valueOf(card.getState()));
            logOutput("Card Type", String.valueOf(card.getType()));
            logOutput("getAtrDescription", String.valueOf(card.getAtrDescription()));
            logOutput("Card AppSize", String.valueOf(card.getApplications().size()));


            // Every application on the card overwrites the label and transaction count, so after
            // the loop cardObject holds the values from the last application in the list.
            for (int i = 0; i < card.getApplications().size(); i++) {
                Application currApp = card.getApplications().get(i);
                logOutput("Label", currApp.getApplicationLabel());
                logOutput("Aid", Arrays.toString(currApp.getAid()));
                logOutput("Amount", String.valueOf(currApp.getAmount()));
                logOutput("LeftPin", String.valueOf(currApp.getLeftPinTry()));
                logOutput("Priority", String.valueOf(currApp.getPriority()));
                logOutput("TransCount", String.valueOf(currApp.getTransactionCounter()));
                logOutput("TransListCount", String.valueOf(currApp.getListTransactions().size()));

                // Save
                cardObject.setCardLabel(currApp.getApplicationLabel());
                cardObject.setTransactionCount(currApp.getTransactionCounter());
            }

            // Save and show
            cardObject.setCardNumber(card.getCardNumber());
            cardObject.setCardType(card.getType().getName());
            cardObject.setCardState(card.getState().toString());
            cardObject.setFirstName(card.getHolderFirstname());
            cardObject.setLastName(card.getHolderLastname());
            cardObject.setExpirationDate(card.getExpireDate());
            // This runs only after every field above has been set, so the UI never shows a
            // half-updated card.
            setCardDetails();

        } catch (Exception e) {
            // Any failure while reading or parsing is only logged; the screen stays on the start
            // view and the card can simply be tapped again.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Card fields reach the log only when BuildConfig.DEBUG is true; with the false value built
     * here, every call returns at once.
     */
    private void logOutput(String title, String value) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        try {
            Log.i(TAG, title + ": " + value);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The bytes are turned into a String with the platform default charset and only logged, on the
     * UI thread.
     */
    @Override
    public void onMessage(byte[] message) {
        runOnUiThread(() -> {
            String msg = new String(message);
            Log.i(TAG, msg);
        });
    }

    /**
     * Posts an empty task to the UI thread, so clearing messages has no visible effect.
     */
    @Override
    public void clearMessages() {
        runOnUiThread(() -> {

        });
    }

    /**
     * Logs the exception message, or a fixed fallback text if the message is null, then restarts
     * reader mode with a freshly fetched adapter and the same NFC-A flag used in onResume.
     */
    @Override
    public void onError(Exception exception) {
        String msg = exception.getMessage();
        if (msg != null) {
            onMessage(msg.getBytes());
        } else {
            onMessage("Communication error, please try again".getBytes());
        }
        nfcAdapter.disableReaderMode(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A, null);
    }


    /**
     * Handle show views
     */
    private void hideShowStartViews(boolean isStartVisible) {
        // With true, the start view fades out and the results fade in; with false, the reverse
        // happens. Each transition lasts 500 ms.
        runOnUiThread(() -> {
            // Hide main views and show these views
            if(isStartVisible){
                transitionHelper(readNfcView, fadeOutAnimation, 500, View.GONE);
                transitionHelper(scanResultLinearLayout, fadeInAnimation, 500, View.VISIBLE);
            }else{
                transitionHelper(readNfcView, fadeInAnimation, 500, View.VISIBLE);
                transitionHelper(scanResultLinearLayout, fadeOutAnimation, 500, View.GONE);
            }
        });
    }

    /**
     * UI Animation helper
     */
    private void transitionHelper(View view, AlphaAnimation fadeAnimation, int duration, int visibility) {
        // The visibility is set at once rather than when the animation ends, so a view set to GONE
        // disappears while its fade-out is still starting.
        runOnUiThread(() -> {
            view.startAnimation(fadeAnimation);
            fadeAnimation.setDuration(duration);
            view.setVisibility(visibility);
        });
    }

    /**
     * Show results
     */
    private void setCardDetails() {
        // Runs on the UI thread because it is reached from tagParser on the NFC callback thread;
        // the text views are filled first, then the results are revealed.
        runOnUiThread(() -> {
            creditCardNumberTV.setText(cardObject.getCardNumberPeriodic());
            expirationDateTV.setText(cardObject.getExpirationDateStr());
            cardLabelTV.setText(cardObject.getCardLabel());
            ownerNameTV.setText(cardObject.getCardOwner());
            transactionCountTV.setText(cardObject.getTransactionCountStr(this));
            cardTypeTV.setText(cardObject.getCardType(this));

            // This is the only place that shows the results view; the clear button's
            // hideShowStartViews(false) is the only path back.
            hideShowStartViews(true);
        });
    }

    /**
     * Terms dialog
     *
     * @param termsTitle   Title
     * @param termsMessage Message
     */
    private void termsDialog(String termsTitle, String termsMessage) {
        // Accepting sets termsAccepted, which onTagDiscovered checks before any card is read.
        // Declining shows a toast and closes the activity, and the EULA button opens the license
        // page. A RuntimeException while building or showing the dialog is dropped, so no dialog
        // appears.
        try {
            new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    .setTitle(termsTitle)
                    .setMessage(termsMessage)
                    .setPositiveButton(getString(R.string.button_accept), (dialog, which) -> termsAccepted = true)
                    .setNegativeButton(getString(R.string.button_decline), (dialog, which) -> {
                        Toast.makeText(MainActivity.this, R.string.cannot_use_app_without_rules, Toast.LENGTH_SHORT).show();
                        // Closing the activity is the only outcome of declining, since the app
                        // cannot read cards without accepted terms.
                        finish();
                    })
                    .setNeutralButton(getString(R.string.button_eula), (dialog, whichButton) -> {
                        String url = "http://www.app-vendor.example/eula.html";
                        openLink(url);
                    })
                    .setIcon(R.mipmap.logo_round)
                    .show();
        } catch (RuntimeException ignored) {

        }
    }

    /**
     * Open link
     *
     * @param url url
     */
    private void openLink(String url) {
        // Starts an ACTION_VIEW intent for the URL; if no installed app can handle it, a long
        // toast is shown instead of crashing.
        try {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(url));
            startActivity(openLinkIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_browser_to_open_this_page, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Generic error dialog
     *
     * @param title   Title
     * @param message Message
     */
    private void genericErrorDialog(String title, String message) {
        // The close button's handler is empty, so pressing it only dismisses the dialog. As in
        // termsDialog, a RuntimeException while showing is dropped.
        try {
            new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.button_close), (dialog, whichButton) -> {

                    })
                    .setIcon(R.mipmap.logo_round)
                    .show();
        } catch (RuntimeException ignored) {

        }
    }


}
