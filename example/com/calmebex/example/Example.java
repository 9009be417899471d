// The game's part and no more: under Robolectric it makes an Activity, sets it as Unity's current
// activity, and calls the plug-ins' entry points on the inputs given on the command line.
package com.calmebex.example;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.calmebex.clipboard.ClipboardHelper;
import com.calmebex.keystoretool.KeyStoreEncryptor;
import com.calmebex.keystoretool.KeyStoreUtils;
import com.calmebex.keystoretool.SignatureHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String USAGE = "usage: clipboard TEXT | keystore ALIAS TEXT";

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Robolectric loads this class anew in its sandbox, so the inputs travel as a property.
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        switch (args[0]) {
            case "clipboard":
                ClipboardHelper.copyToClipboard(args[1]);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                System.out.println("clipboard holds: " + clipboard.getPrimaryClip().getItemAt(0).getText());
                break;
            case "keystore":
                keystore(args[1], args[2]);
                break;
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    private static void keystore(String alias, String text) throws Exception {
        // The device's part: its keystore provider is installed before the game runs.
        AndroidKeyStoreProvider.install();
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);

        byte[] sealed = KeyStoreEncryptor.encryptWithAlias(alias, plain).get();
        System.out.println("encrypted: " + Base64.getEncoder().encodeToString(sealed));
        System.out.println("decrypted: "
                + new String(KeyStoreEncryptor.decryptWithSameAlias(alias, sealed).get(), StandardCharsets.UTF_8));
        byte[] derived = KeyStoreEncryptor.encryptWithDerivedAlias(alias, plain).get();
        System.out.println("decrypted (derived aliases): "
                + new String(KeyStoreEncryptor.decryptWithDerivedAliases(alias, derived).get(), StandardCharsets.UTF_8));

        byte[] signature = SignatureHelper.signData(alias, plain).get();
        System.out.println("signature verifies: " + SignatureHelper.verifySignature(alias, plain, signature).get());
        byte[] changed = (text + "!").getBytes(StandardCharsets.UTF_8);
        System.out.println("changed text verifies: " + SignatureHelper.verifySignature(alias, changed, signature).get());

        System.out.println("containsKeyAsync: " + KeyStoreUtils.containsKeyAsync(alias).get());
        KeyStoreUtils.clearKeyStore();
        System.out.println("after clearKeyStore, containsKey: " + KeyStoreUtils.containsKey(alias));
    }
}
