package com.valrotia.creditnfc.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

/**
 * Part of the stand-in for a contactless EMV card: a Robolectric shadow of IsoDep that hands each
 * transceive to the StandInCard held to the reader with the tag, and returns its answer. The real
 * constructor runs, so getHistoricalBytes gives what the tag's extras carry. A tag with no card is
 * lost, as on a device.
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {

    static final Map<Tag, StandInCard> HELD = new WeakHashMap<>();

    @RealObject
    private IsoDep realIsoDep;

    private StandInCard card;

    @Implementation
    protected void __constructor__(Tag tag) {
        invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
        card = HELD.get(tag);
    }

    @Implementation
    protected byte[] transceive(byte[] command) throws TagLostException {
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card.transceive(command);
    }
}
