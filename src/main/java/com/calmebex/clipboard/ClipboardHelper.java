/*
 * Copies a string to the Android system clipboard as plain text for the Unity player's current
 * activity. The clipboard write is posted to that activity's UI thread, so the call returns at
 * once and the clip is set later.
 */
package com.calmebex.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public final class ClipboardHelper
{
    private static final String textDataLabel = "text_data";
    private static final String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

    public static String[] getMimeTypes()
    {
        return mimeTypes;
    }

    public static void copyToClipboard(String text)
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final ClipData.Item item = new ClipData.Item(text);
                // The description pairs the fixed label with the plain-text MIME array;
                // getMimeTypes hands out that same shared array rather than a new one.
                final ClipData data = new ClipData(new ClipDescription(textDataLabel, getMimeTypes()), item);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(data);
            }
        });
    }
}
