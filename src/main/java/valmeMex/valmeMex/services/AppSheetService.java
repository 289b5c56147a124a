/*
 * Retrofit interface declaring one GET call that fetches homescreen shortcut configuration for an
 * app id sent as a query parameter.
 */
package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import valmeMex.valmeMex.data.AppSheetShortcutInfo;

public interface AppSheetService {

    @GET("template/homescreenshortcutconfig")
    Call<AppSheetShortcutInfo> getShortcutInfo(@Query("appid") String appId);
}
