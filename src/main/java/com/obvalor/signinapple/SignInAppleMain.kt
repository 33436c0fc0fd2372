/*
 * Runs Sign in with Apple for a Unity Android player and reports the result to Unity as a JSON
 * string. signInwithApple stores the configuration and per-client preference keys, then checks
 * whether a stored refresh token is still usable. If it is, success goes to Unity straight away;
 * if not, SignInFragment is added to show Apple's authorize page. requestAccessToken trades an
 * authorization code for tokens, stores them with a next-check time in the activity's private
 * preferences, and reports back. signInwithApple must be called first, because every other
 * function reads the lateinit fields it sets.
 */
package com.obvalor.signinapple

import android.content.Context
import android.util.Base64
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * These lateinit fields are set only in signInwithApple, so reading one before that call throws
 * UninitializedPropertyAccessException.
 */
private lateinit var appClientId: String
internal lateinit var appRedirectUrl: String
internal lateinit var appClientSecret: String
private const val appleTokenUrl = "https://appleid.apple.com/auth/token"
private const val appleAuthUrl = "https://appleid.apple.com/auth/authorize"
internal lateinit var appleSignInUrl: String

private lateinit var unityReceiver:String
private lateinit var resultCallback:String

/**
 * This flag is reset to false at the start of each sign-in and is not read anywhere in this file.
 */
@JvmField
internal var accessTokenRequested = false

private lateinit var keyIdToken:String
private lateinit var keyRefreshToken:String
private lateinit var keyRefreshTimer:String
private lateinit var tagSignInFragment:String

fun signInwithApple(clientId:String, redirectUrl:String, clientSecret:String, receiver:String, signInCallback:String) {
    appClientId = clientId
    appRedirectUrl = redirectUrl
    appClientSecret = clientSecret
    unityReceiver = receiver
    resultCallback = signInCallback
    // Keys are prefixed with the client id so that each client id keeps its own tokens, e.g.
    // client id "a.b" stores its id token under "a.b.id_token".
    keyRefreshTimer = "${appClientId}.refresh_timer"
    keyIdToken = "${appClientId}.id_token"
    tagSignInFragment = "${appClientId}.signin_fragment"
    keyRefreshToken = "${appClientId}.refresh_token"
    accessTokenRequested = false

    // validateLogIn may hit the network, so it runs on IO while the result is awaited on Main.
    // True reports code 0 using the stored token, and false opens the sign-in page.
    CoroutineScope(Dispatchers.Main).launch {
        val timeRemains = async(Dispatchers.IO) { validateLogIn() }
        if (timeRemains.await()) processUnityCallback(0) else showSignInFragment()
    }
}


internal fun requestAccessToken(authCode: String, clientSecret: String ) {
    // An empty authorization code is reported as a failure (code 1) without any request being
    // made.
    if ("" == authCode) {
        processUnityCallback(1)
        return
    }

    val postParams = "grant_type=authorization_code" +
            "&code=$authCode" +
            "&redirect_uri=${appRedirectUrl}" +
            "&client_id=${appClientId}" +
            "&client_secret=${clientSecret}"
    // Any exception inside this coroutine, such as a network error, a missing JSON key or a failed
    // cast, is reported to Unity as code 1.
    CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, _ -> processUnityCallback(1) }) {
        val conn = withContext(Dispatchers.IO) { URL(appleTokenUrl).openConnection() as HttpsURLConnection }
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.doInput = true
        conn.doOutput = true

        withContext(Dispatchers.IO) {
            OutputStreamWriter(conn.outputStream).apply {
                write(postParams)
                flush()
                Log.i("param", "${conn.url}")
            }
        }
        val text = withContext(Dispatchers.IO) { conn.inputStream.bufferedReader().use { it.readText() } }
        JSONTokener(text).nextValue().let { json ->
            val response = json as JSONObject
            writeToPref(keyIdToken, response.getString("id_token"))
            writeToPref(keyRefreshToken, response.getString("refresh_token"))
            // The next check time is the current time in seconds plus 86400, e.g. 1,000,000
            // becomes 1,086,400. validateLogIn refreshes the tokens once that time has passed.
            val refreshTime = System.currentTimeMillis() / 1000L + (24*60*60)
            writeToPref(keyRefreshTimer, refreshTime)

            processUnityCallback(0)
        }
    }
}

internal fun processUnityCallback(code: Int) {
    val jwt = readStringFromPref(keyIdToken)
    // Code 0 with a non-empty stored token gives success with an email. Code 1 gives failed. Any
    // other code, or 0 with no stored token, gives canceled.
    val result = if (code == 0 && jwt != "") {
        // the id token is a JWT; its payload part carries the email
        val payload = jwt?.split(".")?.get(1)
        val base64 = Base64.decode(payload, Base64.URL_SAFE)
        val res = String(base64)
        val json = JSONObject(res)
        val email = json.getString("email")
        "{ \"code\":\"success\",\"email\":\"$email\"}"
    }else if(1 == code){
        "{ \"code\":\"failed\",\"email\":\"\"}"
    }else{
        "{ \"code\":\"canceled\",\"email\":\"\"}"
    }
    Log.i("send unity", result)

    UnityPlayer.UnitySendMessage(unityReceiver, resultCallback, result)
}

/**
 * Returns false when no refresh token is stored, as after signOut. Returns true while the stored
 * check time is still in the future, and otherwise returns the result of verifyRefreshToken.
 */
internal suspend fun validateLogIn():Boolean{
    val refreshToken = readStringFromPref(keyRefreshToken)
    if ("" == refreshToken) return  false
    val timerGap = readLongFromPref(keyRefreshTimer) - System.currentTimeMillis()/1000L
    if (timerGap <= 0) {
        return  verifyRefreshToken()
    }
    return true
}
/**
 * Uses the refresh-token grant. On success it replaces the id token and moves the check time a day
 * ahead, keeping the same refresh token. Any exception yields false, which makes the caller show
 * the sign-in page.
 */
internal suspend fun verifyRefreshToken():Boolean = withContext(Dispatchers.IO) {
    return@withContext try {
        val refreshToken = readStringFromPref(keyRefreshToken)
        val conn = URL(appleTokenUrl).openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.doInput = true
        conn.doOutput = true
        OutputStreamWriter(conn.outputStream).apply {
            write("grant_type=refresh_token" +
                    "&client_id=${appClientId}" +
                    "&client_secret=${appClientSecret}"+
                    "&refresh_token=${refreshToken}")
            flush()
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        JSONTokener(text).nextValue().let { json ->
            val response = json as JSONObject
            writeToPref(keyIdToken, response.getString("id_token"))
            val refreshTime = System.currentTimeMillis() / 1000L + (24*60*60)
            writeToPref(keyRefreshTimer, refreshTime)
            true
        }
    }
    catch (e:Exception){
        return@withContext false
    }
}

private fun showSignInFragment() {
    // The URL is kept in an internal field instead of being passed to the fragment. It asks for a
    // code returned by form_post, with name and email scopes.
    appleSignInUrl = "${appleAuthUrl}?client_id=${appClientId}&redirect_uri=${appRedirectUrl}&response_type=code&scope=name%20email&response_mode=form_post"

    // Fragment transactions are committed on the UI thread, and each client id gets its own tag.
    UnityPlayer.currentActivity.runOnUiThread {
        UnityPlayer.currentActivity.fragmentManager.beginTransaction().add(SignInFragment(), tagSignInFragment).commit()
    }
}

private fun writeToPref(key: String, value: String){
    // apply() writes asynchronously, and getPreferences is scoped to the current activity class.
    UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

private fun writeToPref(key: String, value: Long){
    UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).edit().putLong(key, value).apply()
}

private fun readLongFromPref(key: String):Long{
    return UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).getLong(key, 0L)
}

private fun readStringFromPref(key: String):String?{
    // A missing key returns "" rather than null, which is why callers compare the result with "".
    return UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).getString(key, "")
}


/**
 * Clears every stored value, so the next signInwithApple finds no refresh token and shows the
 * page. It relies on keys that only signInwithApple sets.
 */
fun signOut() {
    writeToPref(keyRefreshToken, "")
    writeToPref(keyRefreshTimer,0L)
    writeToPref(keyIdToken,"")
}
