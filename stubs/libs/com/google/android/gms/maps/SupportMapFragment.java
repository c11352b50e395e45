// Stands in for Google Maps' SupportMapFragment (play-services-maps, not served): a real androidx
// Fragment whose view is a plain, empty FrameLayout (nothing is drawn). Once that view exists, each
// getMapAsync callback gets onMapReady from the main looper, as on a device.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {}

    public static SupportMapFragment newInstance() { return new SupportMapFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF); // the colour of an unloaded Google map
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map == null) map = new GoogleMap(view); else map.view = view;
        for (OnMapReadyCallback callback : waiting) ready(callback);
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("getMapAsync() must be called on the main thread");
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (map != null && getView() != null) ready(callback); else waiting.add(callback);
    }

    private void ready(OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }
}
