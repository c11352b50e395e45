/* Stand-in for Juno DirectCheckout's DirectCheckoutListener: the answer of a gateway call. */
package br.com.juno.directcheckout.model;

public interface DirectCheckoutListener<T> {
    void onSuccess(T result);

    void onFailure(DirectCheckoutException exception);
}
