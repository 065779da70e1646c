/*
 * Drives the map section editor end to end in Robolectric: a post is opened, a map section is
 * added, and places are found by typed search and by a simulated GPS fix, each replacing the
 * single marker the map holds. The search helper fills the geocoder's static address list before
 * typing, so each search answers with exactly those addresses. markers and tapMarker read the
 * marker rows out of the map view's first child. Finally the place is named and saved, and the
 * post's stored section and cover image are checked.
 */
package com.lanranor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.fragments.SectionEditorTestCase;
import com.lanranor.android.model.objects.Coordinate;
import com.lanranor.android.model.objects.MapSection;
import com.lanranor.android.model.objects.Section;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Geocoder name searches in this class go to ShadowSearchGeocoder, which returns at most
 * maxResults entries of its static sAddresses; search() sets that list before each query.
 */
@Config(shadows = ShadowSearchGeocoder.class)
public class EditMapSectionActivityTest extends SectionEditorTestCase {

    @Test
    public void searchOrLocationPlacesOneMarkerWhoseEditedPlaceDoneStoresAsCover() throws Exception {
        openNewPost();
        EditMapSectionActivity map = addSection(R.id.btn_map_section, EditMapSectionActivity.class);

        search(map, "Atlantis");
        // With no addresses the search finds nothing, and the latest alert shows the no-location
        // message.
        assertEquals(map.getString(R.string.dialog_message_no_location), shadowOf(latestAlert()).getMessage().toString());

        // Two results make the editor ask which one. pick(1) takes the second, so the marker is
        // Porto Covo at 37.94,-8.87, shown as address line, country and coordinates to six
        // decimals.
        search(map, "Porto", address(41.15, -8.61, "Porto"), address(37.94, -8.87, "Porto Covo"));
        pick(1);
        assertEquals(Arrays.asList("Porto Covo, Portugal  37.940000,-8.870000"), markers(map));
        tapMarker(map);
        // The negative button of the marker dialog deletes the marker, leaving no rows.
        press(DialogInterface.BUTTON_NEGATIVE); // Delete
        assertEquals(0, markers(map).size());

        search(map, "Lisbon", address(38.71, -9.14, "Lisbon"));
        // The second search replaces the Lisbon marker rather than adding one, so only Sintra
        // remains.
        search(map, "Sintra", address(38.80, -9.38, "Sintra"));
        assertEquals(Arrays.asList("Sintra  38.800000,-9.380000"), markers(map));

        // The SIM and the GPS provider are made ready before the location button is clicked. The
        // fix is then simulated, and the main looper is advanced one second so the update is
        // delivered.
        shadowOf((TelephonyManager) map.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(map, R.id.location_button);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.72);
        here.setLongitude(-9.15);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A place from a location fix has no address line, so its row shows the coordinates alone.
        assertEquals(Arrays.asList("38.720000,-9.150000"), markers(map));

        tapMarker(map);
        AlertDialog place = latestAlert();
        ((EditText) place.findViewById(R.id.title)).setText("Home");
        ((EditText) place.findViewById(R.id.description)).setText("Where I write");
        press(DialogInterface.BUTTON_POSITIVE);
        // The title and description typed in the marker dialog now lead the row, ahead of the
        // coordinates.
        assertEquals(Arrays.asList("Home Where I write 38.720000,-9.150000"), markers(map));
        // The cover picture option is checked; the assertions at the end confirm the map image
        // became the post's cover.
        assertTrue(((CheckedTextView) map.findViewById(R.id.cover_picture)).isChecked());
        // Done saves the section, and the post editor is shown again for the checks that follow.
        click(map, R.id.right_button);
        returnTo(map);

        // The post editor's list shows map sections with the map row and its image.
        assertTrue(row(0).findViewById(R.id.image) instanceof ImageView);
        Section section = editingPost().getSections().get(0);
        // The stored section keeps the marker's coordinates, title and description.
        Coordinate saved = ((MapSection) stored(section)).getCoordinates().get(0);
        assertEquals(38.72, saved.getLatitude(), 1e-9);
        assertEquals(-9.15, saved.getLongitude(), 1e-9);
        assertEquals("Home", saved.getTitle());
        assertEquals("Where I write", saved.getDescription());
        assertSame(section.getFirstImage(), editingPost().getCoverImage());
        // The cover image path ends with the marker query, whose coordinates drop the trailing
        // zeros: 38.72,-9.15 rather than 38.720000,-9.150000.
        assertTrue(editingPost().getCoverImage().getFilepath().endsWith("&markers=38.72,-9.15"));
    }

    /** Types a place and runs the search with the geocoder answering the addresses. */
    private static void search(EditMapSectionActivity map, String query, Address... addresses) {
        // This must be set before typing, because the geocoder reads this static list during the
        // search that the editor action starts; it stays set until the next search.
        ShadowSearchGeocoder.sAddresses = Arrays.asList(addresses);
        EditText location = (EditText) map.findViewById(R.id.location);
        location.setText(query);
        // Firing IME_ACTION_SEARCH on the field runs the editor's search as the keyboard's search
        // key would; idle() then runs the posted work.
        location.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Builds a result with one address line and the country Portugal, both of which can appear in
     * a marker row.
     */
    private static Address address(double latitude, double longitude, String line) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        address.setCountryName("Portugal");
        return address;
    }

    /** The marker rows the map shows, below its camera row. */
    private static List<String> markers(EditMapSectionActivity map) {
        // Child 0 of the map view holds the rows, and row 0 is the camera row. Markers are
        // therefore read from index 1 on, and a map without markers gives an empty list.
        ViewGroup rows = (ViewGroup) ((ViewGroup) map.findViewById(R.id.mapview)).getChildAt(0);
        List<String> markers = new ArrayList<String>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            markers.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return markers;
    }

    private static void tapMarker(EditMapSectionActivity map) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) map.findViewById(R.id.mapview)).getChildAt(0);
        // Clicks the first marker row. With no marker, getChildAt(1) returns null and the click
        // throws.
        rows.getChildAt(1).performClick();
        idle();
    }
}
