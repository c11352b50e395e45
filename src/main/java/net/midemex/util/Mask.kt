package net.midemex.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Input masks for Brazilian numbers: each '#' of the pattern takes one digit, any other character
 * is written in by the mask (for example "#####-###" turns 01310100 into 01310-100).
 */
object Mask {

    private fun unmask(text: String): String = text.replace(Regex("[^0-9]"), "")

    fun mask(pattern: String, editText: EditText): TextWatcher = object : TextWatcher {
        // Set while the watcher writes the masked text back, so that write is not masked again.
        private var updating = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (updating || s == null) return
            val digits = unmask(s.toString())
            val masked = StringBuilder()
            var i = 0
            for (c in pattern) {
                if (i >= digits.length) break
                if (c == '#') masked.append(digits[i++]) else masked.append(c)
            }
            updating = true
            editText.setText(masked)
            editText.setSelection(masked.length)
            updating = false
        }
    }
}
