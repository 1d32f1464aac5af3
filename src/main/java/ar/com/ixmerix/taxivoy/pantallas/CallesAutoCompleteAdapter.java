package ar.com.ixmerix.taxivoy.pantallas;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Esta clase se usa para el autocomplete de direcccion donde el usuario ingresa la calle y la app sugiere calles mientras el usuario ingresa los datos
 * @category TaxiVoy Android
 * @package ar.com.ixmerix.taxivoy
 */
public class CallesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private static final String LOG_TAG = "CallesAutocompleteAdapter";
	/**
	 * resultList and resultId are parallel lists: index i of the names matches index i of the
	 * street ids. They are only replaced on the UI thread, in publishResults.
	 */
	private ArrayList<String> resultList=new ArrayList<String>();
	private ArrayList<Integer> resultId=new ArrayList<Integer>();
	private EditText txtCalles;
	
	public CallesAutoCompleteAdapter(Context context, int textViewResourceId, EditText editTextCalles) {
		super(context, textViewResourceId);
		txtCalles=editTextCalles;
		txtCalles.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//Suscribirse al listener onTextChanged para llamar a la api de domicilios autocomplete url
				Start.log("onTextCahnged="+s);
				// Every text change starts a fresh filter that reads the EditText directly, not
				// the given constraint.
				CallesAutoCompleteAdapter.this  .getFilter().filter(txtCalles.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		try{
			// Bounds are checked against resultId; if the two lists differ in size an empty string
			// is returned instead of throwing.
			if (index>=0 && resultId.size()>index) {
				return resultList.get(index);
			}
		}catch(Exception e){
			
		}
		return "";
	}
	
	public long getItemId(int position){
		// Returns -1 when there is no id for the position; a negative position is not checked.
		if (resultId.size()>position) {
			return resultId.get(position);
		}
		return -1;
		
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Start.log("FilterResults.="+txtCalles.getText().toString()+",length="+txtCalles.getText().toString().length());
				FilterResults filterResults = new FilterResults();
				// Only queries the server once the text has more than 3 characters, e.g. "Mitr";
				// shorter text gives an empty result and the list is invalidated.
				if (txtCalles.getText().toString() != null && txtCalles.getText().toString().length() > 3) {
					// Retrieve the autocomplete results, in lists of this request only: this runs on
					// the filter's worker thread while the adapter is read on the UI thread.
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ArrayList<String> nombres = autocomplete(txtCalles.getText().toString(), ids);
					
					// Assign the data to the FilterResults
					filterResults.values = new Object[] { nombres, ids };
					filterResults.count = nombres.size();
				}
				return filterResults;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					resultList = (ArrayList<String>) ((Object[]) results.values)[0];
					resultId = (ArrayList<Integer>) ((Object[]) results.values)[1];
					notifyDataSetChanged();
				} else {
					resultList = new ArrayList<String>();
					resultId = new ArrayList<Integer>();
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	/**
	 * Runs on the filter's worker thread and fills the given resultId with the street ids; any
	 * network failure returns an empty list.
	 */
	private ArrayList<String> autocomplete(String input, ArrayList<Integer> resultId) {
		ArrayList<String> resultList = new ArrayList<String>();
		resultId.clear();
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			Configuracion conf = StartApplication.getConfiguracion();
			String token=conf.getString("authtoken");
			String strUrl=conf.getString("ipServidor")+"/domicilios.asmx/ListarCallesJ";
			// Only the prefix is URL-encoded; the token is appended as it is.
			String variables= "?AuthToken="+token+"&Prefijo="+URLEncoder.encode(input, "UTF-8");
			
			URL url = new URL(strUrl+variables);
			Start.log("url="+url.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Start.log(LOG_TAG+",Error processing ListarCallesJ URL", e);
			return resultList;
		} catch (IOException e) {
			Start.log(LOG_TAG+",Error connecting to ListarCallesJ", e);
			return resultList;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONArray predsJsonArray = new JSONArray(jsonResults.toString());

			// Extract the street names and ids from the results
			resultList = new ArrayList<String>(predsJsonArray.length());
			// Lists sized to the response are filled, so names and ids stay aligned; a JSON error
			// partway through leaves the entries read before it.
			resultId.ensureCapacity(predsJsonArray.length());

			for (int i = 0; i < predsJsonArray.length(); i++) {
				resultList.add(predsJsonArray.getJSONObject(i).getString("NombreCalle"));
				resultId.add(predsJsonArray.getJSONObject(i).getInt("IdCalle"));

			}
			Start.log("Calles="+resultList);
		} catch (JSONException e) {
			Start.log(LOG_TAG+",Cannot process JSON results", e);
		}

		return resultList;
	}
}
