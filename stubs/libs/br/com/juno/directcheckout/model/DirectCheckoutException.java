/* Stand-in for Juno DirectCheckout's DirectCheckoutException: a refusal by the gateway. */
package br.com.juno.directcheckout.model;

public class DirectCheckoutException extends Exception {
    public DirectCheckoutException(String message) {
        super(message);
    }
}
