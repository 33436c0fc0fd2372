/*
 * Turns the value read from the sign-in page into a token request, or into Unity result 2 when the
 * user cancelled.
 */
package com.obvalor.signinapple;

import android.util.Log;
import android.webkit.ValueCallback;

final class AppleCodeCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String code) {
        Log.i("apple code", code);
        // Quotes are stripped and the text between the first two "=" is kept, e.g. "code=abc"
        // gives "abc".
        String[] strList = code.replace("\"", "").split("=", -1);
        if (!strList[1].contains("cancel")) {
            SignInAppleMainKt.requestAccessToken(strList[1], SignInAppleMainKt.getAppClientSecret());
        }
        else {
            SignInAppleMainKt.processUnityCallback(2);
        }
    }
}
