package com.valrotia.creditnfc;

/**
 * Used to communicate with UI after NFC communication
 */

public interface OnMessageReceived {

    /**
     * Receives raw message bytes; MainActivity decodes and logs them.
     */
    void onMessage(final byte[] message);

    void clearMessages();

    void onError(Exception exception);
}
