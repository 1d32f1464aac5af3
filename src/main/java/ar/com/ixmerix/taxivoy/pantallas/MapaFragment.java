/*
 * Shows a map with a rider position marker, an optional taxi marker and a pulsing search circle,
 * and turns positions into street addresses in the background. Positions come from location
 * updates, long presses, marker drags and coordinates saved in the shared Configuracion store,
 * which this fragment writes and reads back on resume. A new position goes to
 * setCurrentPositionMarker, which saves it, and to mostrarDireccion, which starts a
 * LocationAddress task. That task tries the platform Geocoder, then a JSON web geocoding request,
 * splits the result into street and number, and hands them to the host's MapaListener. The isViaje
 * flag blocks user moves and lookups during a trip, and the host activity must implement
 * MapaListener.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map's drag, long-click and camera listener in onActivityCreated; the
 * camera callback does nothing.
 */
public class MapaFragment extends AbstractFragment implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener {

	public static final String TAG = "MapaFragment";
	/**
	 * Taken from mapView in onActivityCreated and null when no map service is available; the
	 * methods that add markers or move the camera expect it to be set.
	 */
	private GoogleMap mMap;

	private MapView mapView;
	private Marker currentPositionMarker;
	private MarkerOptions currentPositionMarkerOption;
	private Marker taxiMarker;
	private MarkerOptions taxiMarkerOption;
	/**
	 * The hosting activity, cast in onAttach; it receives drag, resume and resolved-address
	 * callbacks.
	 */
	MapaListener mapaListener;
	/**
	 * True once the user has placed the rider marker by drag or long press; while true,
	 * onLocationChanged no longer moves the marker to new fixes.
	 */
	private boolean markerDragged = false;
	/**
	 * Separates the lines of the taxi info window snippet.
	 */
	private final String newLine = System.getProperty("line.separator");
	private Circle animatedCircle;
	private ValueAnimator vAnimator;
	/**
	 * Trip mode, changed through setViaje; while true, long presses, address lookups and location
	 * updates are ignored.
	 */
	private boolean isViaje = false;
	/**
	 * The most recent lookup task; it is cancelled when a new lookup starts and on pause and
	 * destroy.
	 */
	private LocationAddress locationAddress;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mapaListener = (MapaListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MapaListener");
		}
	}

	/**
	 * Replaces the taxi marker and persists its position and details so cargarPosicion can redraw
	 * it after a resume. A null point removes the marker and stores 0,0, which cargarPosicion
	 * reads as no taxi. The driver fields are stored in both cases.
	 */
	public void setTaxiMarker(LatLng point, String movil, String patente, String modelo, String conductor) {
		Configuracion conf = StartApplication.getConfiguracion();

		if (point == null) {
			conf.setDouble("taxilatitud", 0);
			conf.setDouble("taxilongitud", 0);
			if (taxiMarker != null) {
				taxiMarker.remove();
				taxiMarker = null;
				taxiMarkerOption = null;
			}
		} else {
			// The old marker is removed first so at most one taxi marker is on the map.
			if (taxiMarker != null)
				taxiMarker.remove();

			BitmapDescriptor icon;
			icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_taxi2);

			taxiMarkerOption = new MarkerOptions().position(point).icon(icon).title("Movil:" + movil)
					.snippet("Patente:" + patente + newLine + "Modelo:" + modelo + newLine + "Chofer:" + conductor).draggable(false);

			taxiMarker = mMap.addMarker(taxiMarkerOption);
			// Opens the info window at once; CustomInfoWindowAdapter draws it with the title and
			// the three-line snippet.
			taxiMarker.showInfoWindow();
			conf.setDouble("taxilatitud", point.latitude);
			conf.setDouble("taxilongitud", point.longitude);
			Start.log("taxiMarker,lat=" + point.latitude + ",lon=" + point.longitude);
		}

		conf.setString("taxiConductor", conductor);
		conf.setString("taxiModelo", modelo);
		conf.setString("taxiMovil", movil);
		conf.setString("taxiPatente", patente);
	}

	/**
	 * Zooms out to fit both the rider and the given taxi point, with 100 px padding, only when
	 * they are more than 200 metres apart. With no rider marker, getCurrentPosition returns 0,0
	 * and the distance is measured from there.
	 */
	public void animateCameraBounds(LatLng point) {
		Location cliente = new Location("");
		cliente.setLatitude(getCurrentPosition().latitude);
		cliente.setLongitude(getCurrentPosition().longitude);
		Location taxi = new Location("");
		taxi.setLatitude(point.latitude);
		taxi.setLongitude(point.longitude);
		// distanceTo gives float metres and the cast truncates, so 200.9 m becomes 200 and does
		// not move the camera.
		long metros = (long) taxi.distanceTo(cliente);

		if (metros > 200) {
			LatLngBounds bounds = new LatLngBounds.Builder().include(point).include(getCurrentPosition()).build();
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		}
	}

	/**
	 * Frames the box between the two fixed corners, but only while the camera is at zoom level 4
	 * or below; a closer view is kept.
	 */
	private void centrarMapaRosario() {
		if (mMap.getCameraPosition().zoom <= 4) {
			LatLng topLeft = new LatLng(-32.87066, -60.71736);
			LatLng bottomRight = new LatLng(-33.01702, -60.62191);

			LatLngBounds bounds = new LatLngBounds.Builder().include(topLeft).include(bottomRight).build();
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Start.log("MapaFragment.onActivityCreated");

		mapView = (MapView) getView().findViewById(R.id.mapview);
		// MapView needs its lifecycle calls forwarded; onCreate must run before getMap, and
		// onResume, onPause and onDestroy below do the same.
		mapView.onCreate(savedInstanceState);

		// A null map is treated as missing map services and only produces the toast below.
		mMap = mapView.getMap();
		if (mMap != null) {
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			// Initializes the maps library so BitmapDescriptorFactory can build the marker icons.
			MapsInitializer.initialize(getActivity());
			ImageButton btnL = (ImageButton) getView().findViewById(R.id.mapBotonMyLocation);
			btnL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myLocationButtonClick();
				}
			});

			mMap.setOnMapLongClickListener(this);
			mMap.setOnCameraChangeListener(this);
			mMap.setOnMarkerDragListener(this);
			// The host is notified only when a map exists.
			mapaListener.onActivityCreated();
		} else
			Toast.makeText(getActivity(), "Debe instalar google maps", Toast.LENGTH_LONG).show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void animateSearch(LatLng center) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (animatedCircle != null)
				animatedCircle.remove();
			if (vAnimator != null)
				vAnimator.end();

			// The circle starts at radius 0 and is grown by the animator; any earlier circle and
			// animator are ended first so only one pulse is shown.
			animatedCircle = mMap.addCircle(new CircleOptions().center(center).strokeColor(Color.rgb(96, 128, 255)).radius(0));

			// Final copy for the listener, so each animator keeps resizing its own circle even
			// after the field points to a newer one.
			final Circle circle = animatedCircle;
			vAnimator = new ValueAnimator();
			vAnimator.setRepeatCount(ValueAnimator.INFINITE);
			vAnimator.setRepeatMode(ValueAnimator.RESTART);
			vAnimator.setIntValues(0, 100, 250, 500, 800, 1000);
			vAnimator.setDuration(2000);
			vAnimator.setEvaluator(new IntEvaluator());
			vAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// The radius comes from the interpolated fraction, not the int values: a
					// fraction of 0.25 gives a 250 m circle.
					float animatedFraction = valueAnimator.getAnimatedFraction();
					circle.setRadius(animatedFraction * 1000);
				}
			});
			vAnimator.start();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void animateSearchStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			if (vAnimator != null) {
				vAnimator.end();
				if (animatedCircle != null)
					animatedCircle.remove();
			}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mapa_main, container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Besides forwarding to the map view, this stops the search pulse and cancels any lookup
		// so no address reaches the listener after destroy.
		mapView.onDestroy();
		animateSearchStop();
		desconectarLocationAddress();
		Start.log("Map.onDestroy()");
	}

	public void desconectarLocationAddress() {
		// cancel(true) also interrupts the worker, and onPostExecute checks isCancelled, so a
		// cancelled lookup delivers nothing.
		if (locationAddress != null)
			locationAddress.cancel(true);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void cargarPosicion() {
		try {

			Configuracion conf = StartApplication.getConfiguracion();

			if (conf.getDouble("latitud") == 0)
				centrarMapaRosario();
			else {
				LatLng point = new LatLng(conf.getDouble("latitud"), conf.getDouble("longitud"));
				irAPosition(point, false);
				setCurrentPositionMarker(point);
				mostrarDireccion(point);
			}
			

			// 0 is the value setTaxiMarker(null) stores for a cleared taxi.
			if (conf.getDouble("taxilatitud") != 0) {
				LatLng point = new LatLng(conf.getDouble("taxilatitud"), conf.getDouble("taxilongitud"));
				
				setTaxiMarker(point, conf.getString("taxiMovil"), conf.getString("taxiPatente"), conf.getString("taxiModelo"), conf.getString("taxiConductor"));
			}

		} catch (IllegalStateException e1) {
			// el mapa todavia no tiene layout: se reintenta cuando lo tenga
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first so the retry runs once; the older
						// method name is used before JELLY_BEAN.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						cargarPosicion();

					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Cancels the pending lookup so no result arrives while paused.
		desconectarLocationAddress();
		Start.log("Map.onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the screen rotate freely while the map is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mapView.onResume();
		if (mapaListener != null)
			mapaListener.onMapaResume();
		// without maps services there is no map to place the positions on
		if (mMap != null)
			cargarPosicion();
		Start.log("Map.onResume()");
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// Called on every drag step; onMarkerDragEnd notifies the host once more.
		mapaListener.onMarkerDrag();
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The dropped point becomes the saved rider position and its address is looked up.
		// markerDragged, set in onMarkerDragStart, keeps later location updates from moving it
		// back.
		mapaListener.onMarkerDrag();
		setCurrentPositionMarker(marker.getPosition());

		mostrarDireccion(marker.getPosition());
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		markerDragged = true;
	}

	/**
	 * Cancels any previous lookup so only the newest result is delivered, then starts one for
	 * latlon; skipped during a trip. The toast shows only while the fragment is resumed.
	 */
	private void mostrarDireccion(LatLng latlon) {
		if (!isViaje) {
			if (locationAddress != null)
				locationAddress.cancel(true);
			if (isResumed())
				Toast.makeText(getActivity(), "Buscando Dirección", Toast.LENGTH_SHORT).show();
			locationAddress = new LocationAddress();
			locationAddress.execute(latlon.latitude, latlon.longitude);
		}
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// A long press moves the rider marker to the pressed point, marks it as user-placed and
		// looks up its address; ignored during a trip.
		if (!isViaje) {
			markerDragged = true;
			mapaListener.onMarkerDrag();
			setCurrentPositionMarker(point);
			mostrarDireccion(currentPositionMarker.getPosition());
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	/**
	 * Recentres on the rider marker, not on a fresh fix, and does nothing without one; it always
	 * returns false.
	 */
	public boolean myLocationButtonClick() {
		if (currentPositionMarker != null) {
			LatLng point = new LatLng(currentPositionMarker.getPosition().latitude, currentPositionMarker.getPosition().longitude);
			irAPosition(point, true);
		}
		return false;
	}

	public void setCurrentPositionMarker(LatLng point) {
		// The marker is recreated rather than moved, and the point is saved as the rider's
		// position on every call; during a trip it is not draggable.
		if (currentPositionMarker != null)
			currentPositionMarker.remove();
		BitmapDescriptor icon;
		icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_icon_orange);

		currentPositionMarkerOption = new MarkerOptions().position(point).icon(icon).snippet("Su posición").draggable(!isViaje);
		currentPositionMarker = mMap.addMarker(currentPositionMarkerOption);

		Configuracion conf = StartApplication.getConfiguracion();
		conf.setDouble("latitud", point.latitude);
		conf.setDouble("longitud", point.longitude);

		currentPositionMarker.setPosition(point);
	}

	/**
	 * Places the rider marker, which also saves the point, then centres the camera there at zoom
	 * 16, animated or at once.
	 */
	private void irAPosition(LatLng point, boolean animate) {
		
		setCurrentPositionMarker(point);
		
		CameraPosition cameraPosition = new CameraPosition.Builder().target(point).zoom(16).build();

		if (animate)
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		else
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Returns a new LatLng copied from the marker, or 0,0 when there is no marker.
	 */
	public LatLng getCurrentPosition() {
		LatLng point;
		if (currentPositionMarker != null)
			point = new LatLng(currentPositionMarker.getPosition().latitude, currentPositionMarker.getPosition().longitude);
		else {
			point = new LatLng(0, 0);
		}
		return point;
	}

	/**
	 * Follows location fixes with the rider marker unless a trip is running or the user placed the
	 * marker by hand. With no marker, markerDragged is reset so the first fix always places one.
	 * Only a changed coordinate starts a lookup and moves the camera; an identical fix is ignored.
	 */
	public void onLocationChanged(Location location) {
		if (!isViaje) {
			if (currentPositionMarker == null)
				markerDragged = false;

			if (!markerDragged) {
				LatLng lt = new LatLng(location.getLatitude(), location.getLongitude());

				if (currentPositionMarker == null || !(currentPositionMarker.getPosition().latitude == lt.latitude && currentPositionMarker.getPosition().longitude == lt.longitude)) {
					mostrarDireccion(lt);
					irAPosition(lt, true);
				}
			}
		}
	}

	/**
	 * Updates the draggable flag of the current marker; markers created later read isViaje in
	 * setCurrentPositionMarker.
	 */
	public void setViaje(boolean val) {
		this.isViaje = val;
		if (currentPositionMarker != null)
			currentPositionMarker.setDraggable(!val);
	}

	/**
	 * Makes a blocking HTTP GET to a reverse-geocoding web service and parses the body as JSON, so
	 * it must run off the main thread. A network failure leaves the body empty, the parse fails,
	 * and the caller gets an empty JSONObject.
	 */
	public static JSONObject getLocationInfo(double lat, double lng) {

		HttpGet httpGet = new HttpGet("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;

		String stringResponse = "";
		try {
			response = client.execute(httpGet);
			stringResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {

			Start.log("MapaFragment.getLocationInfo", e);
		} finally {
			// Runs in finally so connections are released on both success and failure.
			client.getConnectionManager().shutdown();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringResponse);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * With status OK, scans every result and keeps the text before the first comma of the last
	 * result whose first type is street_address, e.g. Calle Sur 1450, Town, Country gives Calle
	 * Sur 1450. An empty object from a failed request has no status, and an empty results array
	 * fails on index 0; both end in the catch and return null. When no result matches, the
	 * returned Address has a null first line, which onPostExecute drops.
	 */
	public static Address getCurrentLocationViaJSON(double lat, double lng) {
		JSONObject jsonObj = getLocationInfo(lat, lng);

		String street_address = null;
		Address add = new Address(Locale.getDefault());
		try {

			String status = jsonObj.getString("status");
			Start.log("status=" + status);

			if (status.equalsIgnoreCase("OK")) {
				JSONArray results = jsonObj.getJSONArray("results");

				int i = 0;
				do { // dentro del array
					JSONObject r = results.getJSONObject(i); // obtengo el objeto
					// el objeto tiene: types,formated_address y geometry.

					String types = r.getJSONArray("types").getString(0); // me fijo el tipo de objeto

					if (types.equalsIgnoreCase("street_address")) {
						street_address = (r.getString("formatted_address").split(","))[0];
					}
					i++;
				} while (i < results.length());
				add.setAddressLine(0, street_address);
				return add;
			}
		} catch (JSONException e) {

			Start.log("MapaFragment.getCurrentLocationViaJSON=", e);
		}
		return null;
	}

	/**
	 * Draws every info window with one view inflated once and reused, filling in the title and
	 * snippet; missing fields show as empty text.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View view;

		public CustomInfoWindowAdapter() {
			view = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			if (marker != null && marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null)
				titleUi.setText(title);
			else
				titleUi.setText("");

			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			if (snippet != null)
				snippetUi.setText(snippet);
			else
				snippetUi.setText("");

			return view;
		}
	}

	/**
	 * Reverse-geocodes a latitude and longitude passed as two Doubles in the background and
	 * delivers the street and number to mapaListener on the UI thread.
	 */
	private class LocationAddress extends AsyncTask<Double, Integer, Address> {
		@Override
		protected void onPostExecute(Address ad) {
			// Splits the first address line at its last space into street and number. Calle Sur
			// 1450-1500 gives street Calle Sur and number 1450, because the text after the dash is
			// cut. A line with no space, or whose last word is not a number, gives number -1, and
			// the whole line is used as the street.
			if (ad != null && !this.isCancelled() && ad.getAddressLine(0) != null) {
				String address = ad.getAddressLine(0);
				int lastIndex = address.lastIndexOf(" ");
				if (lastIndex <= 0)
					lastIndex = address.length();

				String calle = address.substring(0, lastIndex);
				String strAltura = address.substring(lastIndex, address.length());

				int indexAltura = strAltura.indexOf("-");
				if (indexAltura > 0)
					strAltura = strAltura.substring(0, indexAltura);

				strAltura = strAltura.trim();

				int altura = -1;
				try {
					altura = Integer.parseInt(strAltura);
				} catch (NumberFormatException e) {
					// do nothing
				}

				if (altura == -1)
					calle = address;

				mapaListener.onPositionChanged(calle, altura, ad.getLocality(), ad.getAdminArea(), ad.getCountryName());
			}
		}

		@Override
		protected synchronized Address doInBackground(Double... params) {
			Address ad = null;

			try {

				Start.log("Pido direccion");
				if (Geocoder.isPresent()) {
					Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

					Address returnedAddress = null;
					int counter = 0;

					while ((returnedAddress == null) && !this.isCancelled() && (counter < 5)) {
						try {
							List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);
							if ((addresses != null) && !addresses.isEmpty())
								returnedAddress = addresses.get(0);
						} catch (Exception e) {
							Start.log("LocationAddress.doinBackground", e);
						}
						counter++;

						if (returnedAddress == null)
							this.wait(1000);

					}
					ad = returnedAddress;
				} else {
					Start.log("GeoCoder isNull");

				}
			} catch (Exception e) {

				Start.log("MapaFragment.LocationAddress.doInBackground", e);
			}

			if (ad == null)
				ad = getCurrentLocationViaJSON(params[0], params[1]);
			return ad;
		}
	}

}
