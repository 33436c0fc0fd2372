package com.obvalor.signinapple;

import static com.obvalor.example.UnityHostExample.CLIENT_ID;
import static com.obvalor.example.UnityHostExample.awaitMessage;
import static com.obvalor.example.UnityHostExample.reachRedirect;
import static com.obvalor.example.UnityHostExample.signIn;
import static com.obvalor.example.UnityHostExample.signInWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obvalor.example.UnityHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import appleid.AppleIdServer;

@RunWith(RobolectricTestRunner.class)
public class SignInAppleTest {
    /**
     * The email must match the one that the tests pass to authorize, because the result carries it
     * back.
     */
    private static final String SUCCESS = "SignInReceiver.OnSignIn: { \"code\":\"success\",\"email\":\"j~smith@example.com\"}";

    private AppleIdServer appleId;
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        appleId = AppleIdServer.start();
        activity = UnityHostExample.startActivity();
    }

    @After
    public void stopAppleId() {
        // The service is stopped after every test so that the next @Before can bind port 443
        // again.
        appleId.stop();
    }

    private WebView signInScreen() throws InterruptedException {
        signIn();
        return signInWebView(activity);
    }

    private void signInThroughTheScreen() throws InterruptedException {
        reachRedirect(signInScreen(), "code=" + appleId.authorize(CLIENT_ID, "j~smith@example.com"));
        awaitMessage(1);
    }

    private SharedPreferences preferences() {
        // The tests assume the plug-in keeps its refresh token and refresh time here.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void firstSignInSendsTheEmailAndTheNextAnswersFromStorage() throws Exception {
        WebView webView = signInScreen();
        // The screen opens Apple's authorize URL with the client id as its first query parameter.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize?client_id=" + CLIENT_ID));
        View frameTop = activity.findViewById(R.id.frame_top);
        // The top frame stays hidden until the first page finishes loading.
        assertEquals(View.GONE, frameTop.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.VISIBLE, frameTop.getVisibility());
        Rect window = new Rect();
        webView.getRootView().getWindowVisibleDisplayFrame(window);
        // The panel is 90% of the visible window height, truncated, so a 475-pixel window gives
        // 427.
        assertEquals((int) (window.height() * 0.9f), ((View) frameTop.getParent()).getLayoutParams().height);

        reachRedirect(webView, "code=" + appleId.authorize(CLIENT_ID, "j~smith@example.com"));
        assertEquals(SUCCESS, awaitMessage(1));

        // There is no redirect this time: the stored sign-in answers with the same email, and no
        // sign-in fragment is added.
        signIn();
        assertEquals(SUCCESS, awaitMessage(2));
        assertNull(activity.getFragmentManager().findFragmentByTag(CLIENT_ID + ".signin_fragment"));
    }

    @Test
    public void anEmptyOrRefusedCodeFailsAndCancelingOrClosingCancels() throws Exception {
        String failed = "SignInReceiver.OnSignIn: { \"code\":\"failed\",\"email\":\"\"}";
        // An empty code and a code that was never issued both end in failed with an empty email.
        reachRedirect(signInScreen(), "code=");
        assertEquals(failed, awaitMessage(1));
        reachRedirect(signInScreen(), "code=expired");
        assertEquals(failed, awaitMessage(2));

        String canceled = "SignInReceiver.OnSignIn: { \"code\":\"canceled\",\"email\":\"\"}";
        // A redirect body that carries an error instead of a code counts as canceled, and so does
        // the close button.
        reachRedirect(signInScreen(), "error=user_cancelled_authorize");
        assertEquals(canceled, awaitMessage(3));
        signInScreen();
        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(canceled, awaitMessage(4));
    }

    @Test
    public void aPastMarkRefreshesTheIdTokenAndARefusedRefreshShowsTheScreen() throws Exception {
        signInThroughTheScreen();

        // The refresh time is kept in seconds since the epoch; 1 is long past, which forces a
        // token refresh instead of an answer straight from storage.
        preferences().edit().putLong(CLIENT_ID + ".refresh_timer", 1L).commit();
        signIn();
        assertEquals(SUCCESS, awaitMessage(2));
        // A successful refresh moves the mark into the future.
        assertTrue(preferences().getLong(CLIENT_ID + ".refresh_timer", 0L) > System.currentTimeMillis() / 1000L);

        // The service does not know "revoked", so the refresh is refused and the screen has to
        // show.
        preferences().edit().putLong(CLIENT_ID + ".refresh_timer", 1L).putString(CLIENT_ID + ".refresh_token", "revoked").commit();
        assertNotNull(signInScreen());
    }

    @Test
    public void signOutMakesTheNextSignInShowTheScreen() throws Exception {
        signInThroughTheScreen();

        SignInAppleMainKt.signOut();
        assertNotNull(signInScreen());
    }

    @Test
    public void theCertificateWarningNamesTheErrorAndEitherButtonCancels() throws Exception {
        WebView webView = signInScreen();
        List<String> answers = new ArrayList<>();
        // Records how each dialog resolves the handler.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };

        // Both buttons are tried, and each must cancel rather than proceed.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://appleid.apple.com/"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The message is the text for the specific error (ssl_expired for SSL_EXPIRED)
            // followed by ssl_message2.
            assertEquals(activity.getString(R.string.ssl_expired) + activity.getString(R.string.ssl_message2),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // This runs the click's posted work before the next round opens a new dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cancel", "cancel"), answers);
    }
}
