/*
 * Adapts an Android IsoDep tag to the emvnfccard IProvider interface. The EmvTemplate parser sends
 * each APDU through transceive, which connects on first use and turns IOExceptions into
 * CommunicationException. getAt hands back the tag's historical bytes.
 */
package com.valrotia.creditnfc;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.github.devnied.emvnfccard.exception.CommunicationException;
import com.github.devnied.emvnfccard.parser.IProvider;

import java.io.IOException;

public class PcscProvider implements IProvider {

    private final static String TAG = PcscProvider.class.getName();

    /**
     * Tag Tech
     */
    private IsoDep mTagCom;

    /**
     * Stores the tag without connecting; the connection is opened by the first transceive call.
     */
    public PcscProvider(IsoDep card) {
        setmTagCom(card);
    }

    @Override
    public byte[] transceive(byte[] pCommand) throws CommunicationException {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Command: " + Utils.bytesToHex(pCommand));
        }
        try {
            // Connecting only when not already connected lets the same connection serve every
            // command in one read.
            if (!mTagCom.isConnected()) {
                mTagCom.connect();
            }

        } catch (IOException e) {
            // The I/O message is kept, but the original exception is not attached as the cause.
            throw new CommunicationException(e.getMessage());
        }
        try {
            byte[] response = mTagCom.transceive(pCommand);
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Response: " + Utils.bytesToHex(response));
            }
            return response;
        } catch (IOException e) {
            throw new CommunicationException(e.getMessage());
        }

    }

    @Override
    public byte[] getAt() {
        // Returns IsoDep's historical bytes, which the parser reads when setReadAt(true) is
        // configured.
        return mTagCom.getHistoricalBytes();

    }

    public void setmTagCom(IsoDep mTagCom) {
        this.mTagCom = mTagCom;
    }
}
