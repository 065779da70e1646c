/*
 * Edits a map section's single coordinate, shown as one marker on a map, and can set the section's
 * first image as the blog item's cover. The coordinate can come from a place-name search through
 * Geocoder, from a GPS or network fix, or from editing or deleting the marker in a dialog. Each of
 * these paths clears the section's coordinates, stores the new one and then reads mFirstImage
 * again from the section. A GPS or network search runs under a progress dialog that is polled once
 * a second by mTimeoutRunnable. The Done button saves the section to the database and puts it back
 * into the blog item's section list at the position passed in the intent.
 */
package com.lanranor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanranor.android.R;
import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Coordinate;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.MapSection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EditMapSectionActivity extends Activity implements
		View.OnClickListener, LocationListener {
	/**
	 * Counted in one-second ticks of mTimeoutRunnable: the search gives up on the 36th tick, when
	 * mSeconds first exceeds 35.
	 */
	private static final int TIMEOUT = 35;

	private GoogleMap mMap;

	private TextView mHeaderTitle;
	private Button mLocationButton;
	private Button mRightButton;

	private EditText mLocation;
	private CheckedTextView mCoverPicture;
	
	private BlogItem mBlogItem;
	private MapSection mSection;
	private Image mFirstImage;
	/** Whether the cover toggle started checked, that is whether the cover is this section's. */
	private boolean mCover;
	
	/**
	 * Stays 0 when the intent has no extras.
	 */
	private int mSectionPosition;
	
	private WebServicesManager mWebServicesManager;

	private Dialog mDialog;
	private Geocoder mGeocoder;
	private LocationManager mLocationManager;
	private Location mRequestedLocation;

	private Handler mHandler = new Handler();
	/**
	 * Set to true to end the polling loop: on timeout, when a provider is disabled, or in onPause.
	 */
	private boolean mGotLocation;
	private int mSeconds;

	/**
	 * Polls the location search once a second. A fix (mRequestedLocation non-null) or a timeout
	 * stops the updates and closes the dialog. The loop re-posts itself only while neither has
	 * happened. A timeout with no fix also shows the provider-required toast. Once mGotLocation is
	 * true, later runs do nothing.
	 */
	private Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mGotLocation) {
				mSeconds++;
				if (mSeconds > TIMEOUT) {
					mGotLocation = true;
				}
				if (mGotLocation || mRequestedLocation != null) {
					mLocationManager.removeUpdates(EditMapSectionActivity.this);
					dismissSearchDialog();
				}
				if (!mGotLocation && mRequestedLocation == null) {
					mHandler.postDelayed(this, 1000);
				} else if (mRequestedLocation == null) {
					Toast.makeText(EditMapSectionActivity.this,
							R.string.provider_required, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_section_map);

		MapView mapView = (MapView) findViewById(R.id.mapview);
		mMap = mapView.getMap();
		// getMap can return null, and then no marker listener is set.
		if (mMap != null) {
			mMap.setOnMarkerClickListener(new ShowDialogClickListener());
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// The index in the blog item's section list that onRightButton will replace.
			mSectionPosition = extras.getInt("com.lanranor.android.extra.section.position");
		}

		mGeocoder = new Geocoder(this, Locale.getDefault());

		mWebServicesManager = WebServicesManager.getInstance(this);

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mLocationButton = (Button) findViewById(R.id.location_button);
		mRightButton = (Button) findViewById(R.id.right_button);
		setHeaderTitle(R.string.section_map);
		setRightButtonText(R.string.btn_done);
		
		mLocation = (EditText) findViewById(R.id.location);
		mCoverPicture = (CheckedTextView) findViewById(R.id.cover_picture);

		mBlogItem = mWebServicesManager.getEditingBlogItem();
		// The cast requires the editing section to be a MapSection.
		mSection = (MapSection) mWebServicesManager.getEditingSection();
		// Cached because cover handling in onRightButton and setCoverPicture depends on it; every
		// coordinate change reads it again.
		mFirstImage = mSection.getFirstImage();
		
		setCoordinates();		
		setCoverPicture();

		mLocation
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning false lets the editor's default handling of the action go on
						// after the search.
						onSearch();
						return false;
					}
				});
		mCoverPicture.setOnClickListener(this);

		// Cancelled is the default result; only onRightButton sets RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops an ongoing search. Setting mGotLocation makes the still-posted runnable do nothing
		// when it next runs.
		if (mLocationManager != null) {
			mGotLocation = true;
			mLocationManager.removeUpdates(this);
			dismissSearchDialog();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the edited section back to the manager, so a recreated activity reads this edited
		// copy through getEditingSection.
		mWebServicesManager.setEditingSection(mSection);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cover_picture) {
			mCoverPicture.toggle();
		}
	}

	private void setHeaderTitle(int res) {
		if (mHeaderTitle != null) {
			mHeaderTitle.setText(res);
		}
	}

	private void setRightButton(int visibility) {
		if (mRightButton != null) {
			mRightButton.setVisibility(visibility);
		}
	}

	private void setRightButtonText(int res) {
		if (mRightButton != null) {
			mRightButton.setText(res);
			// Setting a label also makes the button visible.
			setRightButton(View.VISIBLE);
		}
	}

	/**
	 * Done handler. The cover changes only when a first image exists: checked makes it the cover,
	 * unchecked removes the cover if it was this section's. The section is then stored and
	 * replaces the entry at mSectionPosition.
	 */
	public void onRightButton(View view) {
		if (mFirstImage != null) {
			mFirstImage.setUploaded(true);
			// Checked makes the first image the cover. Unchecked removes the cover only when the
			// toggle started checked (mCover), so another section's cover is left alone.
			if (mCoverPicture.isChecked()) {			
				mBlogItem.setCoverImage(mFirstImage);
			} else if (mCover) {
				mBlogItem.removeCoverImage();
			}
		}
		
		mSection.setBlogItemId(mBlogItem.getId());	
		DatabaseManager.getInstance(this).addSection(mSection);
		// The section list must already have an entry at mSectionPosition, because set replaces it
		// and does not insert.
		mBlogItem.getSections().set(mSectionPosition, mSection);
		
		setResult(RESULT_OK);
		finish();
	}

	private class ShowDialogClickListener implements
			GoogleMap.OnMarkerClickListener {
		@Override
		public boolean onMarkerClick(Marker marker) {
			LocationDialog.newInstance(EditMapSectionActivity.this, marker,
					EditMapSectionActivity.this).show();

			// Returning true consumes the click, so the map's default marker behaviour does not
			// run in addition to the dialog.
			return true;
		}
	}

	private static class LocationDialog {
		/**
		 * Static, so it keeps the listener passed to the latest newInstance call, and the button
		 * callbacks read it when they are clicked.
		 */
		private static EditMapSectionActivity sListener;

		public static Dialog newInstance(Context context, Marker marker,
				EditMapSectionActivity listener) {
			return newInstance(context, android.R.drawable.ic_dialog_map,
					marker, listener);
		}

		public static Dialog newInstance(Context context, int icon,
				Marker marker, EditMapSectionActivity listener) {
			sListener = listener;

			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_location, null);

			final EditText title = (EditText) view.findViewById(R.id.title);
			final EditText description = (EditText) view.findViewById(R.id.description);

			title.setText(marker.getTitle());
			description.setText(marker.getSnippet());

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (icon != 0) {
				builder.setIcon(icon);
			}
			builder.setTitle(R.string.dialog_title_location);
			builder.setView(view);

			// The position is captured now, because OK sends the unchanged position with the
			// edited title and description.
			final LatLng position = marker.getPosition();

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (sListener != null) {
								sListener.onEditLocation(position, title
										.getText().toString(), description
										.getText().toString());
							}
						}
					});
			// Cancel has no listener and changes nothing.
			builder.setNeutralButton(android.R.string.cancel, null);
			builder.setNegativeButton(R.string.dialog_button_delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (sListener != null) {
								sListener.onDeleteLocation();
							}
						}
					});

			return builder.create();
		}
	}

	private static class AddressesDialog {
		private static EditMapSectionActivity sListener;

		public static Dialog newInstance(Context context,
				final List<Address> addresses, EditMapSectionActivity listener) {
			return newInstance(context, android.R.drawable.ic_dialog_map,
					R.string.dialog_title_location_list, addresses, listener);
		}

		public static Dialog newInstance(Context context, int icon, int title,
				final List<Address> addresses, EditMapSectionActivity listener) {
			sListener = listener;

			// An empty list gives a dialog with no items, but setAddresses only calls this for two
			// or more results.
			int count = addresses.size();

			final CharSequence[] items = new CharSequence[count];

			for (int i = 0; i < count; i++) {
				Address address = addresses.get(i);
				StringBuilder sb = new StringBuilder();
				// getMaxAddressLineIndex() is the last valid index, or -1 when there are no lines
				int lineCount = address.getMaxAddressLineIndex();
				for (int j = 0; j <= lineCount; j++) {
					if (sb.length() > 0) {
						sb.append(", ");
					}

					sb.append(address.getAddressLine(j));
				}
				// Each label is the address lines joined by ", " followed by the country. For
				// example, lines "A" and "B" with country "C" give "A, B, C", and an address with
				// no lines gives only the country.
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(address.getCountryName());

				items[i] = sb.toString();
			}

			return new AlertDialog.Builder(context)
					.setIcon(icon)
					.setTitle(title)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (sListener != null) {
								// The picked Address goes back together with its label, and
								// onPickAddress places that label in the search field.
								sListener.onPickAddress(addresses.get(which),
										items[which]);
							}
						}
					})
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
	}

	private static class NoLocationDialog {
		public static Dialog newInstance(Context context, int message) {
			return newInstance(context, android.R.string.dialog_alert_title,
					message);
		}

		public static Dialog newInstance(Context context, int title,
				int message) {
			return newInstance(context, android.R.drawable.ic_dialog_alert,
					title, message);
		}

		public static Dialog newInstance(Context context, int icon, int title,
				int message) {
			return new AlertDialog.Builder(context).setIcon(icon)
					.setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).create();
		}
	}

	public static class SearchDialog {
		public static Dialog newInstance(Context context, int msg) {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(msg));
			dialog.setIndeterminate(true);
			// Not cancelable by the user, so only dismissSearchDialog closes it.
			dialog.setCancelable(false);

			return dialog;
		}
	}

	private void setCoordinates() {
		this.getResources().getDrawable(
				android.R.drawable.ic_notification_overlay);

		// Only the first coordinate is shown. Nothing is drawn when there is no map or the list is
		// null or empty.
		if (mMap != null && mSection.getCoordinates() != null && mSection.getCoordinates().size() > 0) {		
			Coordinate coordinates = mSection.getCoordinates().get(0);
			LatLng latLng = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());

			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					latLng, MapSection.ZOOM_LEVEL));
			
			mMap.addMarker(new MarkerOptions().position(latLng).title(mSection.getDescription())
					.snippet(coordinates.getDescription()));
		}
	}
	
	private void setCoverPicture() {
		// Checked when the blog item has no cover (id -1) or when its cover is this section's
		// first image.
		mCover = mBlogItem.getCoverId() == -1 || (mFirstImage != null && mBlogItem.getCoverId() == mFirstImage.getId());
		mCoverPicture.setChecked(mCover);
	}

	private void setAddresses(List<Address> addresses) {
		int count = addresses.size();

		// Zero results show the no-location dialog. One result is applied directly. Two or more
		// open a picker that ends in onPickAddress.
		if (count == 0) {
			Dialog dialog = NoLocationDialog.newInstance(this,
					R.string.dialog_message_no_location);
			dialog.show();

		} else if (count == 1) {
			Address address = addresses.get(0);

			mSection.clearCoordinates();
			// The coordinate title is the typed search text and its description is empty.
			mSection.setCoordinate(address.getLatitude(),
					address.getLongitude(), mLocation.getText().toString(), "");
			
			mFirstImage = mSection.getFirstImage();

			LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MapSection.ZOOM_LEVEL));
			
			// Clearing the map before adding the marker keeps only one marker on it.
			mMap.clear();
			mMap.addMarker(new MarkerOptions().position(latLng).title(
					mLocation.getText().toString()).snippet(""));
								
		} else {
			Dialog dialog = AddressesDialog.newInstance(this, addresses, this);
			dialog.show();

		}
	}

	private void showSearchDialog() {
		// Clears the previous search's fix, flag and tick count so the runnable starts again from
		// zero.
		mRequestedLocation = null;
		mGotLocation = false;
		mSeconds = 0;

		// Input stays disabled until dismissSearchDialog, so a second search cannot start while
		// one is running.
		mLocation.setEnabled(false);
		mLocationButton.setEnabled(false);

		mDialog = SearchDialog.newInstance(this,
				R.string.dialog_message_request_location);
		mDialog.show();
		// The first poll runs one second after the dialog opens.
		mHandler.postDelayed(mTimeoutRunnable, 1000);
	}

	private void dismissSearchDialog() {
		mLocation.setEnabled(true);
		mLocationButton.setEnabled(true);

		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public void onSearch() {
		String location = mLocation.getText().toString();
		if (location.length() > 0) {
			try {
				// Asks for at most 20 matches. An IOException is shown with the same dialog as an
				// empty result.
				List<Address> addresses = mGeocoder.getFromLocationName(
						location, 20);

				setAddresses(addresses);
			} catch (IOException e) {
				Dialog dialog = NoLocationDialog.newInstance(this,
						R.string.dialog_message_no_location);
				dialog.show();
			}
		}
	}

	public void onLocationButton(View view) {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// GPS is used only when a SIM is present and GPS is enabled. Otherwise the network
		// provider is used if it is enabled, and when neither is available only a toast is shown.
		if (teleManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
				&& mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showSearchDialog();
			// The minimum time between updates is 0 and the minimum distance is 100 metres.
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 100, this);

		} else if (mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showSearchDialog();
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 100, this);

		} else {
			Toast.makeText(this, R.string.provider_required, Toast.LENGTH_LONG)
					.show();
		}
	}

	public void onPickAddress(Address address, CharSequence location) {
		mSection.clearCoordinates();
		// The coordinate title comes from the search field before the next steps replace the field
		// with the picked label, so the stored title is the typed text while the marker title is
		// the label.
		mSection.setCoordinate(address.getLatitude(),
				address.getLongitude(), mLocation.getText().toString(), "");
		
		mFirstImage = mSection.getFirstImage();
		
		LatLng latLng = new LatLng(address.getLatitude(),
				address.getLongitude());

		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MapSection.ZOOM_LEVEL));
			
		mLocation.setText(location);
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(latLng).title(
				mLocation.getText().toString()).snippet(""));
						
	}

	public void onEditLocation(LatLng position, String title, String desc) {
		mSection.clearCoordinates();
		mSection.setCoordinate(position.latitude, position.longitude, title, desc);
		mFirstImage = mSection.getFirstImage();
	
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(position).title(title)
				.snippet(desc));
	}

	public void onDeleteLocation() {	
		mSection.clearCoordinates();	
		// With no coordinates there is no first image, so onRightButton leaves the cover
		// unchanged.
		mFirstImage = null;
		
		mMap.clear();
	}

	@Override
	public void onLocationChanged(Location location) {				
		// A non-null fix makes the next poll of mTimeoutRunnable stop the updates and close the
		// dialog.
		mRequestedLocation = location;
		
		mSection.clearCoordinates();
		mSection.setCoordinate(location.getLatitude(), location.getLongitude(), "", "");
		mFirstImage = mSection.getFirstImage();
		
		LatLng latLng = new LatLng(location.getLatitude(),
				location.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MapSection.ZOOM_LEVEL));
		
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(latLng));
			
	}

	@Override
	public void onProviderDisabled(String provider) {
		// When GPS is lost, the search moves to the network provider if it is enabled; otherwise
		// it ends with the toast. Losing the network provider always ends the search, and any
		// other provider is ignored.
		if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
			if (mLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 100, this);
			} else {
				Toast.makeText(this, R.string.provider_required,
						Toast.LENGTH_LONG).show();
				mGotLocation = true;
				mLocationManager.removeUpdates(this);
				dismissSearchDialog();
			}
		} else if (provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
			Toast.makeText(this, R.string.provider_required,
					Toast.LENGTH_LONG).show();
			mGotLocation = true;
			mLocationManager.removeUpdates(this);
			dismissSearchDialog();
		}
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
