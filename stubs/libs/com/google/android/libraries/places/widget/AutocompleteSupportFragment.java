// Stands in for Google Places' AutocompleteSupportFragment (not served): a real androidx Fragment
// showing the app's layout places_autocomplete_fragment (search button, text field and clear
// button, with the ids Places uses), looked up by name as a library's resources would be.
// Typing in the focused field (or the search button, or the keyboard's search key) lists the
// Places stand-in's predictions under it; tapping one fetches the place with the chosen fields and
// hands it to the listener. Places must be initialized, as with Google's widget.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private LocationBias locationBias;
    private List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener listener;
    private AutocompleteSessionToken token;
    private EditText input;
    private LinearLayout predictions;

    public AutocompleteSupportFragment() {}

    public static AutocompleteSupportFragment newInstance() { return new AutocompleteSupportFragment(); }

    public AutocompleteSupportFragment setLocationBias(LocationBias locationBias) { this.locationBias = locationBias; return this; }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) { this.placeFields = new ArrayList<>(placeFields); return this; }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) { this.listener = listener; }

    private static int res(Context c, String name, String type) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        View row = inflater.inflate(res(c, "places_autocomplete_fragment", "layout"), root, false);
        View search = row.findViewById(res(c, "places_autocomplete_search_button", "id"));
        input = row.findViewById(res(c, "places_autocomplete_search_input", "id"));
        View clear = row.findViewById(res(c, "places_autocomplete_clear_button", "id"));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        clear.setVisibility(View.GONE);
        // Predictions are listed inline under the field and are edited in place here; Places'
        // fragment instead opens its own autocomplete screen when tapped and shows the predictions
        // there.
        predictions = new LinearLayout(c);
        predictions.setOrientation(LinearLayout.VERTICAL);
        root.addView(row);
        root.addView(predictions);

        search.setOnClickListener(v -> {
            input.requestFocus();
            search();
        });
        clear.setOnClickListener(v -> input.setText(""));
        input.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Only what the user types searches; text the app sets into the field does not.
                if (input.hasFocus()) search(); else predictions.removeAllViews();
            }
        });
        return root;
    }

    private void search() {
        String query = input.getText().toString();
        predictions.removeAllViews();
        if (query.trim().isEmpty()) return;
        if (token == null) token = AutocompleteSessionToken.newInstance();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setQuery(query).setLocationBias(locationBias).setSessionToken(token).build();
        Places.createClient(requireContext()).findAutocompletePredictions(request).addOnSuccessListener(response -> {
            // An answer to text that has changed since is stale.
            if (getView() == null || !query.equals(input.getText().toString())) return;
            for (AutocompletePrediction p : response.getAutocompletePredictions()) {
                SpannableStringBuilder text = new SpannableStringBuilder(p.getPrimaryText(null));
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append("\n").append(p.getSecondaryText(null));
                TextView item = new TextView(requireContext());
                item.setText(text);
                item.setPadding(24, 16, 24, 16);
                item.setOnClickListener(v -> select(p));
                predictions.addView(item);
            }
        });
    }

    private void select(AutocompletePrediction prediction) {
        predictions.removeAllViews();
        Places.createClient(requireContext()).fetchPlace(FetchPlaceRequest.newInstance(prediction.getPlaceId(), placeFields))
                .addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    token = null;
                    if (getView() != null) {
                        input.clearFocus();
                        input.setText(place.getName() != null ? place.getName() : prediction.getPrimaryText(null));
                    }
                    if (listener != null) listener.onPlaceSelected(place);
                })
                .addOnFailureListener(e -> {
                    if (listener == null) return;
                    listener.onError(e instanceof ApiException
                            ? new Status(((ApiException) e).getStatusCode(), ((ApiException) e).getStatusMessage())
                            : new Status(CommonStatusCodes.ERROR, e.getMessage()));
                });
    }
}
