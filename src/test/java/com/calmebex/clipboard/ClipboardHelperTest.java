/*
 * Checks that ClipboardHelper puts text on the system clipboard of the activity in
 * UnityPlayer.currentActivity, with text_data as the clip label.
 */
package com.calmebex.clipboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHelperTest {

    @Test
    public void copiedTextLandsOnTheSystemClipboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // copyToClipboard takes no context, so this static field is how the activity reaches it.
        UnityPlayer.currentActivity = activity;

        ClipboardHelper.copyToClipboard("level 7 code: 4Q2Z");

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("level 7 code: 4Q2Z", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("text_data", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }
}
