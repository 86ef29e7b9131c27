/*
 * Checks that PcscProvider turns the TagLostException thrown by IsoDep into the library's
 * CommunicationException with the same message. It covers a tag that holds no card from the start
 * and a card taken away between commands; ShadowStandInIsoDep throws with "Tag was lost." whenever
 * no card is held for the tag.
 */
package com.valrotia.creditnfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.github.devnied.emvnfccard.exception.CommunicationException;
import com.valrotia.creditnfc.stubs.ShadowStandInIsoDep;
import com.valrotia.creditnfc.stubs.StandInCard;
import com.valrotia.creditnfc.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class PcscProviderTest {

    /**
     * StandInCard answers SELECT before any application is selected, so this command succeeds
     * while the card is held.
     */
    private static final byte[] SELECT_PPSE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};

    @Test
    public void aLostTagBecomesTheLibrarysCommunicationExceptionWithItsMessage() throws Exception {
        // No card held to the tag: connecting fails.
        assertLost(new PcscProvider(IsoDep.get(StandInReader.tag(null))));

        // The card taken away after a first command: the next command fails.
        Tag tag = StandInReader.tag(new StandInCard(StandInCard.read("stubs/cards/visa.properties")));
        PcscProvider provider = new PcscProvider(IsoDep.get(tag));
        provider.transceive(SELECT_PPSE);
        // Removing the tag from the held map makes the shadow's next lookup find no card and
        // throw, though the link is still connected.
        StandInReader.takeAway(tag);
        assertLost(provider);
    }

    private static void assertLost(PcscProvider provider) {
        CommunicationException error = assertThrows(CommunicationException.class,
                () -> provider.transceive(SELECT_PPSE));
        assertEquals("Tag was lost.", error.getMessage());
    }
}
