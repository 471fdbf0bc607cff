package dev.dev7.example.Helper;

import dev.dev7.example.Api.Response.GetProxiesResponse;
import dev.dev7.example.model.AppSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * The backend's settings reply, {"appSetting": {...}}; null when the text is not a JSON object.
     */
    public static GetProxiesResponse parseJsonApiSetting(String response) {
        try {
            JSONObject appSetting = new JSONObject(response).optJSONObject("appSetting");
            return new GetProxiesResponse(appSetting == null ? null : new AppSetting(appSetting));
        } catch (JSONException e) {
            return null;
        }
    }
}
