/*
 * Represents one broadcast category and loads its broadcast list. updateStreamList posts the user
 * and category ids to the broadcasts service, with this model as both Volley listeners. onResponse
 * turns the returned array into BroadcastModel objects and hands them to the category's own
 * adapter. An optional CategoryActionsListener is told when loading starts, finishes or fails, and
 * the slug supplies the title key and the icon resource names.
 */
package br.com.seldato.lynxly.models;

import android.util.Log;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.interfaces.CategoryActionsListener;
import br.com.seldato.lynxly.net.HTTPConnection;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryModel extends BaseModel {

	private static final String TAG = "CategoryModel";

	public static final String TAG_SLUG = "slug";
	public static final String REQUEST_KEY_CATEGORY_ID = "categoria_id";

	private int _id;
	private String _slug;
	public BroadcastAdapter broadcastAdapter;

	private CategoryActionsListener _listener;

	public CategoryModel (int id, String slug) {
		super();

		_id = id;
		_slug = slug;

		// Each category gets its own adapter instance, which onResponse refills after every
		// successful reply.
		broadcastAdapter = new BroadcastAdapter();
	}

	/***************************************************************************************************
	 *
	 *                                    MÉTODOS DE CONEXÃO API
	 *
	 ***************************************************************************************************/
	public void updateStreamList () {
		Map<String, String> params = new HashMap<>();
		params.put("usuario_id", String.valueOf(ApplicationModel.getInstance().getUser().getId()));
		params.put(REQUEST_KEY_CATEGORY_ID, String.valueOf(_id));

		// The listener is notified only after the request is queued; the reply comes back later
		// through onResponse or onErrorResponse.
		HTTPConnection.getInstance().callService(HTTPConnection.GET_BROADCASTS, params, this, this);

		if (_listener != null)
			_listener.onUpdateStarted();
	}

	@Override
	public void onResponse(JSONObject response) {
		APIResponseModel apiResponse = new APIResponseModel(response);

		// A successful reply with a missing or empty array still reaches setBroadcasts, with an
		// empty list.
		if (apiResponse.getSuccess()) {
			// Correu tudo bem!
			// Recebe o ArrayList de transmissões e exibe
			JSONArray arrayBroadcasts = (JSONArray) apiResponse.getResponse();

			ArrayList<BroadcastModel> broadcasts = new ArrayList<>();

			if (arrayBroadcasts != null && arrayBroadcasts.length() > 0) {
				int total = arrayBroadcasts.length();
				for (int i=0; i<total; i++) {
					// Gson fills the model's annotated fields from each entry, which the API sends
					// as an object.
					BroadcastModel broadcast = new Gson().fromJson(arrayBroadcasts.optJSONObject(i).toString(), BroadcastModel.class);
					broadcasts.add(broadcast);
				}
			}

			broadcastAdapter.setBroadcasts(broadcasts);
			if (_listener != null)
				_listener.onUpdateFinished();

		} else {
			// Server-side refusals are reported with the "apiFail" code and the envelope's
			// message, while transport failures below use "connectionError".
			Log.i(TAG, "Error message: " + apiResponse.getMessage());

			if (_listener != null)
				_listener.onListenerFailed("apiFail", apiResponse.getMessage());
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The super call prints the stack trace, and the listener then gets a localized generic
		// message instead of Volley's error text.
		super.onErrorResponse(error);

		if (_listener != null) {
			String msg = context.getResources().getString(R.string.connection_error);
			_listener.onListenerFailed("connectionError", msg);
		}
	}

	/***************************************************************************************************
	 *
	 *                                             GETTERS
	 *
	 ***************************************************************************************************/
	public int getId () {
		return _id;
	}

	public String getIdString () {
		return String.valueOf(_id);
	}

	public String getSlug () {
		return _slug;
	}

	public String getTitle () {
		// The title is looked up by a key built from the slug; for example, slug "music" gives
		// "category_music".
		return Application.parseApiMessage("category_"+_slug);
	}

	public int getNormalIconId () {
		// Resolves a drawable by name at run time, such as "ic_music_white". getIdentifier returns
		// 0 when no such drawable exists, so each slug needs matching white and red icons.
		return context.getResources().getIdentifier("ic_"+_slug+"_white", "drawable", context.getPackageName());
	}

	public int getSelectedIconId () {
		return context.getResources().getIdentifier("ic_"+_slug+"_red", "drawable", context.getPackageName());
	}

	/***************************************************************************************************
	 *
	 *                                             SETTERS
	 *
	 ***************************************************************************************************/
	public void setActionsListener (CategoryActionsListener listener) {
		// The listener is optional and may be replaced at any time, since each callback checks it
		// for null first.
		_listener = listener;
	}
}
