/*
 * Stand-in for creditcarddesign's CreditCardView (the library is not served here): a plain card
 * face showing the number, the holder's name and the expiry it is given.
 */
package com.cooltechworks.creditcarddesign;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CreditCardView extends LinearLayout {
    private final TextView number;
    private final TextView holderName;
    private final TextView expiry;

    public CreditCardView(Context context) {
        this(context, null);
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = add(context);
        holderName = add(context);
        expiry = add(context);
    }

    private TextView add(Context context) {
        TextView view = new TextView(context);
        addView(view);
        return view;
    }

    public void setCardNumber(String value) {
        number.setText(value);
    }

    public void setCardHolderName(String value) {
        holderName.setText(value);
    }

    public void setCardExpiry(String value) {
        expiry.setText(value);
    }
}
