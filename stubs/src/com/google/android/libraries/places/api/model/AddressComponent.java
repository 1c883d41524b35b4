// Stand-in for the Google Places SDK's AddressComponent, written for this app: one named part of an address with its types (locality, country, ...).
package com.google.android.libraries.places.api.model;

import java.io.Serializable;
import java.util.List;

public class AddressComponent implements Serializable {
    private final String name;
    private final List<String> types;

    public AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
