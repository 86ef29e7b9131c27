package com.valrotia.creditnfc;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is used to create easy object for saved cards data,
 * read from card
 */
public class CardObject {

    private static final String TAG = CardObject.class.getName();

    /**
     * Sixteen zeros are shown, grouped as "0000 0000 0000 0000", until a number from a read card
     * is set.
     */
    private String cardNumber = "0000000000000000";
    private String firstName = "";
    private String lastName = "";
    /**
     * Stays null until a read sets it; getExpirationDateStr then falls back to "00/00".
     */
    private Date expirationDate = null;
    private String cardState = "";
    private String cardLabel = "";
    private String cardType = "";
    private Integer transactionCount = 0;

    // Set card number
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    // Get card number
    public String getCardNumber() {
        return cardNumber;
    }

    // Card number to periodic string
    public String getCardNumberPeriodic(){
        // Add spaces
        // With a period of 4, "1234567812345678" becomes "1234 5678 1234 5678"; a shorter last
        // group is kept as it is.
        return Utils.insertPeriodically(cardNumber, " ", 4);
    }

    // Card label
    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    // Card label
    public String getCardLabel() {
        return cardLabel;
    }

    // Expires date
    public Date getExpirationDate() {
        return expirationDate;
    }

    // Get expire date simplified string
    public String getExpirationDateStr() {
        // Returned unchanged when the date is null or cannot be set on the calendar.
        String expireStr = "00/00";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(expirationDate);
            int year = cal.get(Calendar.YEAR);
            // Calendar months start at zero, so a March date gives month 3; the month is not
            // zero-padded, so the result looks like "3/" followed by the year.
            int month = cal.get(Calendar.MONTH) + 1;
            expireStr = month + "/" + year;
        } catch (Exception e) {
            // Keep the placeholder when no date is available
        }
        return expireStr;
    }

    // Expiration date
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    // Transaction count on card
    public Integer getTransactionCount() {
        return transactionCount;
    }

    // Get printable transaction count
    public String getTransactionCountStr(Context context) {
        // The count comes before the localized word, e.g. "12 " followed by the transactions
        // string resource.
        return transactionCount + " " + context.getString(R.string.transactions);
    }

    // Transaction count on card
    public void setTransactionCount(Integer transactionCount) {
        this.transactionCount = transactionCount;
    }

    // Card state
    public String getCardState() {
        return cardState;
    }

    // Card state
    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    // Owner first name
    public String getFirstName() {
        return firstName;
    }

    // Owner first name
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    // Owner last name
    public String getLastName() {
        return lastName;
    }

    // Owner last name
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    // Get first names
    public String getCardOwner(){
        // A non-null first name, even an empty one, is returned as is; only a null first name
        // leads to the last name.
        String ownerName = "";
        if(firstName != null){
            ownerName = firstName;
        }else if(" " + lastName != null){
            ownerName = lastName;
        }
        return ownerName;
    }

    // Get card type string
    public String getCardType(Context context){
        return context.getString(R.string.type) + ": " + cardType;
    }

    // Card type
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

}
