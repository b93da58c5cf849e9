/*
 * Single shared gateway to the API: it builds service URLs from a base URL resource, adds fixed
 * credential and version parameters to each request, and sends HTTPRequest objects through one
 * lazily created Volley queue. callService is fire-and-forget, with results going to the given
 * listeners. getService blocks until the reply arrives and also checks it for an app-upgrade
 * request. Configuration is read once, in the private constructor reached through getInstance.
 */
package br.com.seldato.lynxly.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.BaseModel;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HTTPConnection {

    private static final String TAG = "HTTPConnection";

    // SERVIÇOS API
    public static final String CHECK_ACCOUNT    = "checkAccount";
    public static final String LOGIN            = "login";
    public static final String REGISTER_BY_SOCIAL_MEDIA = "registerBySocialMedia";
    public static final String FORGOT_PASSWORD = "esqueciSenha";
    public static final String REGISTER         = "cadastro";
    public static final String GET_SOCIAL_SETTINGS    = "getSocialMediaConfig";
    public static final String GET_USER         = "getUser";
    public static final String GET_FOLLOWERS    = "getFollowers";
    public static final String GET_MUTUAL_FOLLOWERS = "followAndFollowersAndLastStream";
    public static final String GET_FOLLOWING    = "getFollowing";
    public static final String TOGGLE_FOLLOW    = "followOrUnfollow";
    public static final String GET_SUGGESTED_FRIENDS = "SuggestionFriendsFacebook";
    public static final String UPDATE_USER_DATA = "alterarDados";
    public static final String SEARCH           = "search";
    public static final String GET_OPINION      = "getOpiniao";
    public static final String SEND_OPINION     = "opiniao";
    public static final String SEND_REPORT      = "denuncia";

    // BIBLIOTECA
    public static final String GET_PERSON_LIBRARY = "getLibrary";

    // TRANSMISSÕES
    public static final String GET_CATEGORIES               = "getCategoria";
    public static final String GET_BROADCASTS               = "getStream";
    public static final String GET_HIGHLIGHTS_BROADCASTS    = "getFeatured";
    public static final String GET_NUM_VIEWERS  	        = "getViews";
    public static final String ADD_USER_TO_BROADCAST        = "addUserInStream";
    public static final String REMOVE_USER_TO_BROADCAST     = "stopViewStream";
    public static final String GET_BROADCAST_VIEWERS        = "listenerStream";
    public static final String CREATE_BROADCAST             = "createStream";
    public static final String INIT_BROADCAST               = "startStream";
    public static final String FINISH_BROADCAST             = "endStream";
    public static final String DELETE_BROADCAST             = "deleteVideo";
    public static final String TOGGLE_BROADCAST_PRIVATE_STATUS = "changeVideoPrivate";

    // RANKING
    public static final String GET_RANKING          = "getRanking";
    public static final String GET_RANKING_TYPES     = "getRankingTipo";
    public static final String GET_MY_RANKING        = "getPositionAndScore";

    /******************************* ATTRIBUTES ******************************/
    private static HTTPConnection _instance;

    private Context _context;
    private RequestQueue _requestQueue;

    /**
     * These values are set once in the constructor and stay fixed, because the single instance is
     * never rebuilt.
     */
    private final String _url;
    private final String _token;
    private final String _security;
    private final String _apiVersion;
    private final String _applicationVersion;

    private static final String KEY_UPGRADE = "upgrade";

    /**************************** INITIALIZATION *****************************/
    private HTTPConnection () {
        // The context must be set before getRequestQueue runs, because that call builds the Volley
        // queue from it.
        _context = Application.getContext();
        _requestQueue = getRequestQueue();

        _url = _context.getResources().getString(R.string.lynxly_api_url);
        _token = _context.getResources().getString(R.string.lynxly_api_token);
        _security = _context.getResources().getString(R.string.lynxly_api_security);
        _apiVersion = _context.getResources().getString(R.string.lynxly_api_version);

        // Retrieves application version
        PackageInfo pInfo = null;
        // If the package lookup fails, the version falls back to "0", so the lynx_android_version
        // parameter is still sent.
        try {
            pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null) {
            _applicationVersion = pInfo.versionName;
        } else {
            _applicationVersion = "0";
        }
    }

    /******************************** GETTERS ********************************/
    public static synchronized HTTPConnection getInstance () {
        // Synchronized so that concurrent first calls create only one instance; the first call
        // reads its resources through Application's context.
        if (_instance == null)
            _instance = new HTTPConnection();

        return _instance;
    }

    /******************************* METHODS *********************************/

    /**
     * Call service using volley asynchronous call
     */
    public void callService (String service, Map<String, String> parameters, BaseModel listener) {
        // A BaseModel implements both Volley listener interfaces, so one object receives both
        // success and failure.
        callService(service, parameters, listener, listener);
    }

    /**
     * Call service using volley asynchronous call
     */
    public void callService (String service, Map<String, String> parameters, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The caller's map is modified in place here, and unlike getService this path does not
        // inspect the reply for the upgrade key.
        Map<String, String> params = prepareParameters(parameters);

        String url = getServiceURL(service);

        HTTPRequest jsonObjectRequest = new HTTPRequest(url, params, responseListener, errorListener);

        addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Call service using volley synchronous call
     */
    public JSONObject getService (String service, Map<String, String> parameters) throws ExecutionException, InterruptedException, TimeoutException {
        // Defaults to a 5-second wait.
        return getService(service, parameters, 5);
    }

    public JSONObject getService (String service, Map<String, String> parameters, int timeoutSeconds) throws ExecutionException, InterruptedException, TimeoutException {
        String url = getServiceURL(service);

        Map<String, String> params = prepareParameters(parameters);

        // The future serves as both listener and error listener. A Volley error therefore surfaces
        // from get as an ExecutionException, and a wait that runs out raises a TimeoutException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        HTTPRequest jsonObjectRequest = new HTTPRequest(url, params, future, future);

        // get blocks the calling thread. Volley's default delivery posts results to the main
        // thread, so this must run on a background thread, or the wait can only end in a timeout.
        addToRequestQueue(jsonObjectRequest);

        // Aguarda o return da chamada do serviço
        JSONObject jsonResult = future.get(timeoutSeconds, TimeUnit.SECONDS);

        // Verifica se a resposta contém o pedido de Atualização de versão do aplicativo
        String upgrade = jsonResult.optString(KEY_UPGRADE, "");
        // Any non-empty upgrade value opens the update dialog, and the JSON is returned unchanged
        // either way.
        if (!upgrade.equals(""))
            Application.callUpdateDialog(upgrade);

        return jsonResult;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use. The constructor triggers this, so every later call returns the
        // same queue.
        if (_requestQueue == null)
            _requestQueue = Volley.newRequestQueue(_context);

        return _requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Writes into the caller's map rather than a copy: it adds token, security and both version
     * values and overwrites any keys of the same name the caller set. A null map is replaced by a
     * new HashMap.
     */
    public Map<String, String> prepareParameters(Map<String, String> parameters) {
        if (parameters == null)
            parameters = new HashMap<>();

        parameters.put("token", _token);
        parameters.put("security", _security);
        parameters.put("lynx_api_version", _apiVersion);
        parameters.put("lynx_android_version", _applicationVersion);

        return parameters;
    }

    public String getServiceURL(String service) {
        // Plain concatenation with no separator added, so the base URL resource must end exactly
        // where a service name begins, as in the base followed by "getStream".
        return _url + service;
    }
}
