package com.valrotia.creditnfc;

import android.nfc.tech.IsoDep;

import com.github.devnied.emvnfccard.exception.CommunicationException;
import com.valrotia.creditnfc.stubs.ShadowStandInIsoDep;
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

    @Test
    public void anIoErrorBecomesTheLibrarysCommunicationExceptionWithItsMessage() {
        // A tag with no card held to it is lost.
        PcscProvider provider = new PcscProvider(IsoDep.get(StandInReader.tag(null)));
        CommunicationException error = assertThrows(CommunicationException.class,
                () -> provider.transceive(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x00}));
        assertEquals("Tag was lost.", error.getMessage());
    }
}
