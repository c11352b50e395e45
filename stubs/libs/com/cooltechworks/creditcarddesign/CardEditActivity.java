/*
 * Stand-in for creditcarddesign's CardEditActivity (the library is not served here): a plain form
 * with number, holder, expiry (MM/AA) and CVV fields, pre-filled from the same String extras it
 * returns with RESULT_OK: "card_number", "card_holder_name", "card_expiry", "card_cvv".
 */
package com.cooltechworks.creditcarddesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardEditActivity extends Activity {
    private static final String[] KEYS = {"card_number", "card_holder_name", "card_expiry", "card_cvv"};
    private static final String[] HINTS = {"Número do cartão", "Nome do titular", "Validade (MM/AA)", "CVV"};
    private static final int[] TYPES = {InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
            InputType.TYPE_CLASS_NUMBER};

    private final EditText[] fields = new EditText[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(HINTS[i]);
            fields[i].setInputType(TYPES[i]);
            String value = getIntent().getStringExtra(KEYS[i]);
            if (value != null) fields[i].setText(value);
            layout.addView(fields[i]);
        }
        Button done = new Button(this);
        done.setText("Concluir");
        done.setOnClickListener(v -> done());
        layout.addView(done);
        setContentView(layout);
    }

    /** Returns the four values when all are filled and the expiry reads MM/AA, as the caller splits it on "/". */
    private void done() {
        Intent result = new Intent();
        boolean valid = true;
        for (int i = 0; i < KEYS.length; i++) {
            String value = fields[i].getText().toString().trim();
            if (value.isEmpty()) {
                fields[i].setError("Campo obrigatório");
                valid = false;
            } else if (i == 2 && !value.matches("(0[1-9]|1[0-2])/\\d\\d")) {
                fields[i].setError("Use MM/AA");
                valid = false;
            }
            result.putExtra(KEYS[i], value);
        }
        if (!valid) return;
        setResult(RESULT_OK, result);
        finish();
    }
}
