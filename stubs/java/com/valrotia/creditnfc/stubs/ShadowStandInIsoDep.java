package com.valrotia.creditnfc.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

/**
 * Part of the stand-in for a contactless EMV card: a Robolectric shadow of IsoDep that hands each
 * transceive to the StandInCard held to the reader with the tag, and returns its answer. The real
 * constructor runs, so getHistoricalBytes gives what the tag's extras carry. As on a device, a tag
 * with no card is lost, a command needs the link connected, and closing the link resets the card.
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {

    static final Map<Tag, StandInCard> HELD = new WeakHashMap<>();

    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    protected void __constructor__(Tag tag) {
        invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        card();
        super.connect();
    }

    @Implementation
    @Override
    protected void close() {
        StandInCard card = HELD.get(realIsoDep.getTag());
        if (card != null) {
            card.reset();
        }
        super.close();
    }

    @Implementation
    protected byte[] transceive(byte[] command) throws TagLostException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card().transceive(command);
    }

    private StandInCard card() throws TagLostException {
        StandInCard card = HELD.get(realIsoDep.getTag());
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card;
    }
}
