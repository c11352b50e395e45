// Stands in for Google Places' LocationBias (not served): an area whose places come first.
package com.google.android.libraries.places.api.model;

public interface LocationBias {}
