/*
 * Checks, without Android, the text rules CardObject and Utils give the result screen: the number
 * grouped in fours, the expiry as month/year, the owner name and bytes as upper-case hex.
 */
package com.valrotia.creditnfc;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

/** The rules the screen rests on: CardObject's number, expiry and owner, and Utils. */
public class CardRulesTest {

    @Test
    public void groupsTheNumberInFoursKeepingAShortLastGroup() {
        CardObject card = new CardObject();
        card.setCardNumber("4921818412345670");
        assertEquals("4921 8184 1234 5670", card.getCardNumberPeriodic());
        // A 14-digit number leaves a last group of two, with nothing padded or dropped.
        card.setCardNumber("37828224631000");
        assertEquals("3782 8224 6310 00", card.getCardNumberPeriodic());
    }

    @Test
    public void showsTheExpiryAsMonthAndYearOrZerosWithoutADate() {
        CardObject card = new CardObject();
        assertEquals("00/00", card.getExpirationDateStr());
        // Calendar.MARCH is zero-based, so the expected 3 means the month is shown one-based and
        // without a leading zero.
        card.setExpirationDate(new GregorianCalendar(2028, Calendar.MARCH, 1).getTime());
        assertEquals("3/2028", card.getExpirationDateStr());
    }

    @Test
    public void theOwnerIsTheFirstNameElseTheLastName() {
        CardObject card = new CardObject();
        card.setFirstName("JANE");
        card.setLastName("DOE");
        assertEquals("JANE", card.getCardOwner());
        card.setFirstName(null);
        assertEquals("DOE", card.getCardOwner());
    }

    @Test
    public void writesNegativeBytesAsTwoHexDigits() {
        // -1 and -128 must come out as FF and 80, not sign-extended, and 0x0A keeps its leading
        // zero.
        assertEquals("FF0A80", Utils.bytesToHex(new byte[] {-1, 0x0A, -128}));
    }
}
