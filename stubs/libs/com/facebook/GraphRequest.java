/*
 * Stand-in for the Facebook SDK's GraphRequest, only the "me" request. It answers from the profile
 * carried by the AccessToken (no Graph API is reachable): the fields named in the "fields"
 * parameter that the profile has (id, name, email), or id and name when none are asked. Like the
 * SDK, the callback runs on the main thread after executeAsync.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                // "picture.type(large)" names the field "picture"; the stand-in profile has none.
                String name = field.trim().split("\\.")[0];
                String value = name.equals("id") ? accessToken.getUserId()
                        : name.equals("name") ? accessToken.name
                        : name.equals("email") ? accessToken.email : null;
                if (value != null) me.put(name, value);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }
}
