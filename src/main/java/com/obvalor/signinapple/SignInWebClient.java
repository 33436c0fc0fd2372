/*
 * Watches page loads in the sign-in WebView so it is revealed only once a page finishes without a
 * pending redirect, and so arrival at the app's redirect URL is caught. Two flags track this:
 * _loadFinished is cleared whenever a load starts or a navigation is requested, and _redirect
 * marks a navigation requested before the previous load finished. On reaching the redirect URL it
 * flags the token request, reads the page body with JavaScript, passes it to AppleCodeCallback and
 * closes the owning fragment.
 */
package com.obvalor.signinapple;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

final class SignInWebClient extends WebViewClient {

    private boolean _loadFinished = true;
    private boolean _redirect = false;
    private SignInFragment _owner;

    public SignInWebClient(SignInFragment owner) {
        _owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        _loadFinished = false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The alert text is a generic message, replaced by a specific one for the four listed
        // primary errors, followed by a second shared line.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        String message = UnityPlayer.currentActivity.getString(R.string.ssl_error);
        if (error != null) {
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = UnityPlayer.currentActivity.getString(R.string.ssl_notyetvalid);
                    break;
                case SslError.SSL_EXPIRED:
                    message = UnityPlayer.currentActivity.getString(R.string.ssl_expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = UnityPlayer.currentActivity.getString(R.string.ssl_idmismatch);
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = UnityPlayer.currentActivity.getString(R.string.ssl_untrusted);
                    break;
                default:
                    break;
            }
        }
        alertBuilder.setMessage(message + UnityPlayer.currentActivity.getString(R.string.ssl_message2));
        alertBuilder.setPositiveButton(R.string.ssl_continue, (dialog, which) -> handler.cancel());
        alertBuilder.setNegativeButton(R.string.ssl_cancel, (dialog, which) -> handler.cancel());
        alertBuilder.create().show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A new navigation while the previous page is still loading counts as a redirect
        if (!_loadFinished) {
            _redirect = true;
        }
        _loadFinished = false;
        // Returning the default leaves the WebView to load the URL itself.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Example: page A requests B before finishing, so A's finish leaves _loadFinished false
        // and only clears _redirect; B's finish then reveals the view.
        if (!_redirect) {
            _loadFinished = true;
        }

        if (_loadFinished && !_redirect) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            _owner.showTopFrame(true);
            _owner.adjustSize();
            if (view != null) {
                // Scrolls back to the top half a second after the resize.
                view.postDelayed(() -> view.setScrollY(0), 500L);
            }
        }
        else {
            _redirect = false;
        }

        // String.valueOf turns a missing view or URL into the text "null", which is then compared
        // like any other URL.
        if (String.valueOf(view != null ? view.getUrl() : null).contains(SignInAppleMainKt.getAppRedirectUrl())) {
            Log.i("siginapple", "request access token");
            // Set before the page is read so the later onClose does not report result 2.
            SignInAppleMainKt.accessTokenRequested = true;
            // The redirect page body carries the authorization code
            if (view != null) {
                view.evaluateJavascript("(function() {" +
                        "return document.body.innerHTML.toString();})()",
                        value -> {
                            new AppleCodeCallback().onReceiveValue(value);
                            _owner.onClose();
                        });
            }
        }
    }
}
