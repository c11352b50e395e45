/*
 * Stand-in for the Juno DirectCheckout SDK (a payment gateway that is not served here). It answers
 * unpaid: getCardHash refuses the card through the listener's onFailure. Only a test may install a
 * gateway that hands back a hash, by setting `gateway`; it is null everywhere else. As with the
 * SDK, the answer arrives on the main thread.
 */
package br.com.juno.directcheckout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.juno.directcheckout.model.Card;
import br.com.juno.directcheckout.model.DirectCheckoutException;
import br.com.juno.directcheckout.model.DirectCheckoutListener;

public final class DirectCheckout {

    /** What a test puts in place of the gateway. */
    public interface Gateway {
        String cardHash(Card card) throws DirectCheckoutException;
    }

    /** Null unless a test set it: the card is then refused. */
    public static Gateway gateway;

    private static boolean initialized;

    private DirectCheckout() {
    }

    public static void initialize(Context context, boolean production) {
        initialized = true;
    }

    public static void getCardHash(Card card, DirectCheckoutListener<String> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (!initialized) throw new DirectCheckoutException("DirectCheckout não inicializado");
                if (gateway == null) throw new DirectCheckoutException("Cartão recusado pela operadora");
                listener.onSuccess(gateway.cardHash(card));
            } catch (DirectCheckoutException e) {
                listener.onFailure(e);
            }
        });
    }
}
