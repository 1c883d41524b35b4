// Stand-in for the Google Places SDK's Autocomplete, written for this app: opens AutocompleteActivity and reads the place or error it returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_FIELDS = "places_fields";
    static final String EXTRA_PLACE = "places_place";
    static final String EXTRA_ERROR = "places_error";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        String error = intent.getStringExtra(EXTRA_ERROR);
        return error == null ? new Status(CommonStatusCodes.SUCCESS) : new Status(CommonStatusCodes.ERROR, error);
    }

    /** The mode is taken but the stand-in always shows a plain full-screen search. */
    public static class IntentBuilder {
        private final ArrayList<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_FIELDS, fields);
        }
    }
}
