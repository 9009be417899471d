/*
 * Serializes results with one shared Gson for the game's handler and parses the game's JSON into
 * request classes; currentActivity copies UnityPlayer.currentActivity once, at class
 * initialization.
 */
package com.calmebex.iapnative.core.utility;

import android.app.Activity;

import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class AN_UnityBridge {
    public static Activity currentActivity = UnityPlayer.currentActivity;

    private static final Gson gson = new Gson();

    public static void sendCallback(AN_CallbackJsonHandler handler, Object result) {
        handler.OnResult(gson.toJson(result));
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
