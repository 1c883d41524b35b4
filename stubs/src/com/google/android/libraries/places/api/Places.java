// Stand-in for the Google Places SDK's Places, written for this app: places are looked up through Android's Geocoder, so the API key is only kept.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** The stand-in needs no client: Autocomplete's activity does the lookups. */
    public static void createClient(Context context) {
        if (!isInitialized()) throw new IllegalStateException("Places must be initialized first");
    }
}
