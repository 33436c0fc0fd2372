/*
 * Drives the plug-in the way a hosting Unity game would, from a Robolectric test, and supplies the
 * helpers that the other tests import. The plug-in answers through UnityPlayer.messages rather
 * than through return values, so each step that expects an answer waits for a message by its count
 * with awaitMessage, which pumps the main looper through await. UnityPlayer.currentActivity,
 * UnityPlayer.messages and the shared fake store are static state, and startActivity resets all
 * three, so it must run before anything else in a test. Sign-in runs in the WebView of a fragment
 * tagged with the client id, and reachRedirect plays the browser arriving on the redirect page.
 */
package com.obvalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvalor.inappupdate.InAppUpdateMainKt;
import com.obvalor.signinapple.R;
import com.obvalor.signinapple.SignInAppleMainKt;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import appleid.AppleIdServer;
import playstore.ShadowAppUpdateManagerFactory;

/**
 * The start: plays the part of the Unity game that hosts the plug-in (and of the browser in its sign-in
 * screen) under Robolectric, against the stand-ins in stubs/. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * This also prefixes the sign-in fragment's tag and the preference keys that the tests read,
     * so changing it changes those lookups too.
     */
    public static final String CLIENT_ID = "com.example.game.signin";
    /**
     * reachRedirect loads this same URL as the page the browser ends on.
     */
    static final String REDIRECT_URL = "https://game.example.com/apple/redirect";

    @Test
    public void playTheGame() throws Exception {
        // This must come first: it clears the message list, so the counts passed to awaitMessage
        // below start at 1.
        Activity activity = startActivity();

        // No update is offered yet, so the first message reports false.
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        awaitMessage(1);
        // Version code 2 becomes available in the fake store, so the second check reports true.
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(2);
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        awaitMessage(2);
        // Its effect is read from the fake store, so the test waits on isImmediateFlowVisible
        // rather than on a message count.
        InAppUpdateMainKt.updateWithStore();
        System.out.println("Immediate update flow showing: "
                + await(() -> ShadowAppUpdateManagerFactory.store.isImmediateFlowVisible()));

        AppleIdServer appleId = AppleIdServer.start();
        try {
            signIn();
            WebView webView = signInWebView(activity);
            System.out.println("Sign-in page: " + shadowOf(webView).getLastLoadedUrl());
            reachRedirect(webView, "code=" + appleId.authorize(CLIENT_ID, "player@example.com"));
            // Message 3 is the sign-in result, which follows the two update-state messages.
            awaitMessage(3);

            // A second sign-in is answered from stored values without the screen, so message 4
            // arrives without reachRedirect.
            signIn();
            awaitMessage(4);

            // After signOut the stored sign-in no longer answers, so the screen shows again.
            SignInAppleMainKt.signOut();
            signIn();
            signInWebView(activity);
            // Closing the screen without signing in makes message 5 a canceled result.
            activity.findViewById(R.id.btn_close).performClick();
            awaitMessage(5);
        } finally {
            appleId.stop();
        }
    }

    /** The game's activity, as Unity sets it for the plug-in; no messages sent yet. */
    public static Activity startActivity() {
        // Both are cleared so that nothing from an earlier test in the same JVM leaks in: stale
        // messages would shift every count, and the old fake store would keep its update settings.
        UnityPlayer.messages.clear();
        ShadowAppUpdateManagerFactory.reset();
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** The game asks to sign in. */
    public static void signIn() {
        SignInAppleMainKt.signInwithApple(CLIENT_ID, REDIRECT_URL, "client-secret", "SignInReceiver", "OnSignIn");
    }

    /** Runs the main looper, while other threads work, until what is asked for is there. */
    public static <T> T await(Supplier<T> what) throws InterruptedException {
        // It makes up to 500 tries with 20 ms sleeps, about ten seconds, before failing with
        // "timed out".
        for (int i = 0; i < 500; i++) {
            // Main-thread work posted by the plug-in runs only when the test idles the looper.
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            // Null and Boolean.FALSE both mean "not yet", so a Boolean supplier such as
            // isImmediateFlowVisible can be awaited; any other value, even an empty string, ends
            // the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The count-th Unity message, once it has been sent. */
    public static String awaitMessage(int count) throws InterruptedException {
        // Counts are 1-based and absolute since the last startActivity: awaitMessage(2) returns
        // the second message ever sent, not the next one, so with messages [a, b] it returns b at
        // once.
        return await(() -> UnityPlayer.messages.size() >= count ? UnityPlayer.messages.get(count - 1) : null);
    }

    /** The WebView of the sign-in screen, once the screen shows. */
    public static WebView signInWebView(Activity activity) throws InterruptedException {
        // This is null until a fragment tagged CLIENT_ID + ".signin_fragment" is attached; after
        // that the WebView is looked up among the activity's views.
        return await(() -> activity.getFragmentManager().findFragmentByTag(CLIENT_ID + ".signin_fragment") == null
                ? null : activity.findViewById(R.id.sign_in_webview));
    }

    /** The browser reaches the redirect page, whose body the page script reads. */
    public static void reachRedirect(WebView webView, String body) {
        // Robolectric's WebView loads nothing, so the client callbacks that a browser would fire
        // are called here by hand, in page order.
        webView.loadUrl(REDIRECT_URL);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, REDIRECT_URL, null);
        // Finishing the redirect page is expected to make the plug-in evaluate script, whose
        // callback is answered below.
        client.onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        if (!shadowOf(webView).wasDestroyCalled()) { // a destroyed WebView gives no script result
            // The body goes in as a JSON string literal, the form in which evaluateJavascript
            // hands back a string, so code=abc arrives as "code=abc".
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(body));
        }
    }
}
