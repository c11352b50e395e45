/* Stand-in for Juno DirectCheckout's Card: the card data to be hashed. */
package br.com.juno.directcheckout.model;

/**
 * Keeps the five card strings as passed, without checks, and returns each unchanged from its
 * getter.
 */
public class Card {
    private final String cardNumber;
    private final String holderName;
    private final String securityCode;
    private final String expirationMonth;
    private final String expirationYear;

    public Card(String cardNumber, String holderName, String securityCode, String expirationMonth, String expirationYear) {
        this.cardNumber = cardNumber;
        this.holderName = holderName;
        this.securityCode = securityCode;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }
}
