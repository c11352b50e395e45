// Stands in for Google Places' AutocompletePrediction (not served): one suggestion for the typed
// text. A CharacterStyle given to the text getters marks the words that matched the query.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import java.text.Normalizer;
import java.util.Locale;

public final class AutocompletePrediction {
    private final String placeId, primaryText, secondaryText, query;

    private AutocompletePrediction(Builder b) {
        placeId = b.placeId;
        primaryText = b.primaryText;
        secondaryText = b.secondaryText;
        query = b.query;
    }

    public static Builder builder(String placeId) { return new Builder(placeId); }

    public String getPlaceId() { return placeId; }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) { return styled(primaryText, matchStyle); }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) { return styled(secondaryText, matchStyle); }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText, matchStyle);
    }

    /** Lower case without accents, so "São" matches "sao"; the length stays that of the text. */
    private static String fold(String text) {
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return s.length() == text.length() ? s.toLowerCase(Locale.ROOT) : text.toLowerCase(Locale.ROOT);
    }

    private SpannableString styled(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        if (style == null || query == null) return s;
        String folded = fold(text);
        for (String word : fold(query).split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            for (int i = folded.indexOf(word); i >= 0; i = folded.indexOf(word, i + word.length()))
                if (i == 0 || !Character.isLetterOrDigit(folded.charAt(i - 1)))
                    s.setSpan(CharacterStyle.wrap(style), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    @Override public String toString() { return "AutocompletePrediction{placeId=" + placeId + ", " + primaryText + ", " + secondaryText + "}"; }

    public static final class Builder {
        private final String placeId;
        private String primaryText = "", secondaryText = "", query;

        Builder(String placeId) { this.placeId = placeId; }

        public Builder setPrimaryText(String text) { primaryText = text; return this; }
        public Builder setSecondaryText(String text) { secondaryText = text; return this; }
        /** Not in Places' API: the text the prediction answers, whose words the styles mark. */
        public Builder setQuery(String query) { this.query = query; return this; }
        public AutocompletePrediction build() { return new AutocompletePrediction(this); }
    }
}
