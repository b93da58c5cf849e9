// Stand-in for the Facebook SDK's GraphRequest: the Graph API belongs to the Facebook sign-in
// service, which cannot be reached from a JVM test run. A "me" request answers, on the main
// looper, the fixed stand-in identity behind the stand-in login's token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public static final String STANDIN_ID = "100000000000001";
    public static final String STANDIN_NAME = "Facebook Stand-in";
    public static final String STANDIN_EMAIL = "facebook-standin@example.com";

    private final GraphJSONObjectCallback _callback;
    private Bundle _parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        _callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    /**
     * Answers the requested "fields" (id and name when none are asked for).
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = _parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        me.put("id", STANDIN_ID);
                        break;
                    case "name":
                        me.put("name", STANDIN_NAME);
                        break;
                    case "email":
                        me.put("email", STANDIN_EMAIL);
                        break;
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_callback != null) {
                    _callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }
}
