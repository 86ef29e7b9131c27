package com.valrotia.creditnfc.stubs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the stand-in for a contactless EMV card: the device's NFC reader under Robolectric. It
 * gives the device NFC, and holds a StandInCard to the reader as the NFC stack would, handing an
 * ISO-DEP Tag to the ReaderCallback that the activity registered, or takes it away.
 */
public final class StandInReader {

    private StandInReader() {
    }

    /** Gives the Robolectric device NFC hardware and the NFC system feature. */
    public static void giveDeviceNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** Builds an ISO-DEP tag for the card, as the NFC stack hands one over. */
    public static Tag tag(StandInCard card) {
        Bundle extras = new Bundle();
        if (card != null && card.historicalBytes() != null) {
            extras.putByteArray(IsoDep.EXTRA_HIST_BYTES, card.historicalBytes());
        }
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {0x08, 0, 0, 0}),
                ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[] {extras}),
                ClassParameter.from(long.class, 0L));
        if (card != null) {
            ShadowStandInIsoDep.HELD.put(tag, card);
        }
        return tag;
    }

    /** Takes the tag's card away from the reader. */
    public static void takeAway(Tag tag) {
        ShadowStandInIsoDep.HELD.remove(tag);
    }

    /** Holds the card to the reader that the activity's NFC adapter runs. */
    public static void hold(Activity activity, StandInCard card) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag(card));
    }
}
