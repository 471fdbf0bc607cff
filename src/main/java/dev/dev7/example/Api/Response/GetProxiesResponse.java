/*
 * Wraps the parsed settings reply; JsonParser passes a null AppSetting when the reply has no
 * appSetting object.
 */
package dev.dev7.example.Api.Response;

import dev.dev7.example.model.AppSetting;

public class GetProxiesResponse {

    private final AppSetting appSetting;

    public GetProxiesResponse(AppSetting appSetting) {
        this.appSetting = appSetting;
    }

    public AppSetting getAppSetting() {
        return appSetting;
    }
}
