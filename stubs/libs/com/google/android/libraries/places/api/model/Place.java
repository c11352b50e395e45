// Stands in for Google Places' Place (not served): the details of one place of the stand-in's
// list. Only the fields a request asked for are filled; the others read null, as in Places.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Places' Place is Parcelable; this stub is not.
 */
public final class Place {
    /**
     * Places' Place.Field has many more constants, such as TYPES or PHONE_NUMBER; only these five
     * exist in this stub.
     */
    public enum Field { ID, NAME, ADDRESS, ADDRESS_COMPONENTS, LAT_LNG }

    private final String id, name, address;
    private final LatLng latLng;
    private final AddressComponents addressComponents;

    private Place(Builder b) {
        id = b.id;
        name = b.name;
        address = b.address;
        latLng = b.latLng;
        addressComponents = b.addressComponents;
    }

    public static Builder builder() { return new Builder(); }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }

    public AddressComponents getAddressComponents() { return addressComponents; }

    @Override public String toString() { return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + "}"; }

    public static final class Builder {
        private String id, name, address;
        private LatLng latLng;
        private AddressComponents addressComponents;

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setAddress(String address) { this.address = address; return this; }
        public Builder setLatLng(LatLng latLng) { this.latLng = latLng; return this; }
        public Builder setAddressComponents(AddressComponents components) { addressComponents = components; return this; }
        public Place build() { return new Place(this); }
    }
}
