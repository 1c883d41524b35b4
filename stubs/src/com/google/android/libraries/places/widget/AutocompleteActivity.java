// Stand-in for the Google Places SDK's autocomplete screen, written for this app: the place is typed, looked up through Android's Geocoder and picked from the matches.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A search screen built in code: the typed text goes to Android's Geocoder only when the search
 * key or button is pressed, matches with coordinates are listed, and a tapped match is returned as
 * a Place. The SDK's screen instead suggests places from the Places service while the user types.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
    private final List<Address> matches = new ArrayList<>();
    private Geocoder geocoder;
    private EditText query;
    private TextView message;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            search();
            return true;
        });
        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setOnClickListener(view -> search());
        message = new TextView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(matches.get(position)));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(searchButton);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(message);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** The Geocoder that resolves the typed text (tests give it answers through Robolectric's shadow). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    /** Looks the typed text up off the main thread; a Geocoder failure ends the screen with RESULT_ERROR. */
    void search() {
        String text = query.getText().toString().trim();
        if (text.isEmpty()) return;
        if (!Geocoder.isPresent()) {
            finishWithError("Geocoder is not available");
            return;
        }
        message.setText("Searching...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    runOnUiThread(() -> showMatches(found));
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> finishWithError(String.valueOf(error)));
                }
            });
            return;
        }
        new Thread(() -> {
            try {
                List<Address> found = geocoder.getFromLocationName(text, 5);
                runOnUiThread(() -> showMatches(found));
            } catch (Exception e) {
                runOnUiThread(() -> finishWithError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private void showMatches(List<Address> found) {
        matches.clear();
        adapter.clear();
        for (Address address : found == null ? new ArrayList<Address>() : found) {
            if (!address.hasLatitude() || !address.hasLongitude()) continue;
            matches.add(address);
            adapter.add(addressText(address));
        }
        message.setText(matches.isEmpty() ? "No results found" : "");
    }

    void pick(Address address) {
        @SuppressWarnings("unchecked")
        List<Place.Field> fields = (List<Place.Field>) getIntent().getSerializableExtra(Autocomplete.EXTRA_FIELDS);
        // An intent with no field list, such as one not built by Autocomplete.IntentBuilder, gets
        // every field filled.
        if (fields == null) fields = Arrays.asList(Place.Field.values());
        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
        String name = address.getFeatureName() != null ? address.getFeatureName() : addressText(address);
        // The id is made from the coordinates: latitude 48.5 and longitude 2.25 give
        // "geocoder:48.5,2.25". Unlike the SDK's place id, it is not an id from the Places
        // service.
        Place place = new Place(
                fields.contains(Place.Field.ID) ? "geocoder:" + latLng.latitude + "," + latLng.longitude : null,
                fields.contains(Place.Field.NAME) ? name : null,
                fields.contains(Place.Field.ADDRESS) ? addressText(address) : null,
                fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                fields.contains(Place.Field.ADDRESS_COMPONENTS) ? addressComponents(address) : null);
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }

    private static String addressText(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (!TextUtils.isEmpty(address.getAddressLine(i))) lines.add(address.getAddressLine(i));
        }
        if (lines.isEmpty()) {
            for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
                if (!TextUtils.isEmpty(part)) lines.add(part);
            }
        }
        return TextUtils.join(", ", lines);
    }

    private static AddressComponents addressComponents(Address address) {
        List<AddressComponent> components = new ArrayList<>();
        addComponent(components, address.getSubThoroughfare(), "street_number");
        addComponent(components, address.getThoroughfare(), "route");
        addComponent(components, address.getSubLocality(), "sublocality", "political");
        addComponent(components, address.getLocality(), "locality", "political");
        addComponent(components, address.getSubAdminArea(), "administrative_area_level_2", "political");
        addComponent(components, address.getAdminArea(), "administrative_area_level_1", "political");
        addComponent(components, address.getCountryName(), "country", "political");
        addComponent(components, address.getPostalCode(), "postal_code");
        return new AddressComponents(components);
    }

    private static void addComponent(List<AddressComponent> components, String name, String... types) {
        if (!TextUtils.isEmpty(name)) components.add(new AddressComponent(name, Arrays.asList(types)));
    }

    private void finishWithError(String error) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_ERROR, error));
        finish();
    }
}
