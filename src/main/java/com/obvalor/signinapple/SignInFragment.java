/*
 * Shows the Sign in with Apple web page in a fragment whose view is laid over the Unity activity's
 * content. onCreateView builds the view, configures a hidden WebView that loads the sign-in URL,
 * and hands page events to SignInWebClient, which later calls showTopFrame, adjustSize and onClose
 * on this fragment. onClose removes the fragment, which leads to onDestroyView detaching the
 * overlay and destroying the WebView, and it reports result 2 to Unity if no token request was
 * made.
 */
package com.obvalor.signinapple;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public final class SignInFragment extends Fragment {

    private View _view;
    private FrameLayout _layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the view is added to the overlay frame below instead.
        _view = inflater.inflate(R.layout.fragment_signin, container, false);

        // The top frame stays hidden until the first page finishes loading.
        showTopFrame(false);

        // Only a fresh creation configures the WebView and builds the overlay; a recreated
        // fragment just restores the WebView's saved state.
        if (savedInstanceState == null) {
            WebView webView = _view.findViewById(R.id.sign_in_webview);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            webView.setScrollbarFadingEnabled(true);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.supportZoom();

            webView.setWebViewClient(new SignInWebClient(this));
            // Stays hidden until the first page has finished loading
            webView.setVisibility(View.GONE);
            webView.loadUrl(SignInAppleMainKt.getAppleSignInUrl());

            _view.findViewById(R.id.btn_close).setOnClickListener(v -> onClose());

            // A full-screen frame added straight to the Unity activity's content holds the
            // fragment view, so the sign-in page covers the game.
            _layout = new FrameLayout(UnityPlayer.currentActivity);
            _layout.setFocusable(true);
            _layout.setFocusableInTouchMode(true);

            UnityPlayer.currentActivity.addContentView(_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _layout.addView(_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        else {
            WebView webView = _view.findViewById(R.id.sign_in_webview);
            if (webView != null) {
                webView.restoreState(savedInstanceState);
            }
        }

        return _view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView state so a recreation can restore it in onCreateView.
        if (outState != null) {
            WebView webView = _view.findViewById(R.id.sign_in_webview);
            if (webView != null) {
                webView.saveState(outState);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the fragment view, removes the overlay frame from its parent, then destroys the
        // WebView.
        _layout.removeView(_view);
        ((ViewGroup) _layout.getParent()).removeView(_layout);
        WebView webView = _view.findViewById(R.id.sign_in_webview);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }

    public final void adjustSize() {
        Rect rectangle = new Rect();
        UnityPlayer.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);

        ViewGroup.LayoutParams params = _view.getLayoutParams();
        if (params != null) {
            // Sizes the view to 80% of the visible window width and 90% of its height, e.g. a
            // 1080x2000 frame gives 864x1800; nothing changes while the view has no layout params.
            params.width = (int) (rectangle.width() * 0.8f);
            params.height = (int) (rectangle.height() * 0.9f);
            _view.setLayoutParams(params);
        }
    }

    public final void onClose() {
        // Removal is posted to the UI thread, while the Unity callback below runs at once on the
        // calling thread.
        UnityPlayer.currentActivity.runOnUiThread(() ->
                UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(this).commit());

        // Closed before an authorization code was obtained
        if (!SignInAppleMainKt.accessTokenRequested) {
            SignInAppleMainKt.processUnityCallback(2);
        }
    }

    public final void showTopFrame(boolean show) {
        if (show) {
            _view.findViewById(R.id.frame_top).setVisibility(View.VISIBLE);
        }
        else {
            _view.findViewById(R.id.frame_top).setVisibility(View.GONE);
        }
    }
}
