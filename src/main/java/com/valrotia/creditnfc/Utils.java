package com.valrotia.creditnfc;

public class Utils {

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes to hex chars
     * @param bytes Bytes
     * @return String
     */
    public static String bytesToHex(byte[] bytes) {
        // Two hex characters per byte; an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0..255, e.g. -1 becomes 255 and then
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Insert periodically string in string
     * @param text Message
     * @param insert Insert value
     * @param period Every
     * @return String
     */
    public static String insertPeriodically(
            String text, String insert, int period)
    {
        // Reserves the text plus one insert per full period, plus one. For 16 characters with
        // period 4 that is 16 + 4 + 1 = 21, while only three inserts are added.
        StringBuilder builder = new StringBuilder(
                text.length() + insert.length() * (text.length()/period) + 1);

        int index = 0;
        String prefix = "";
        // Empty text returns an empty string; a period of zero already divides by zero above.
        while (index < text.length())
        {
            // Don't put the insert in the very first iteration.
            // This is easier than appending it *after* each substring
            builder.append(prefix);
            prefix = insert;
            builder.append(text.substring(index,
                    Math.min(index + period, text.length())));
            index += period;
        }
        return builder.toString();
    }

}
