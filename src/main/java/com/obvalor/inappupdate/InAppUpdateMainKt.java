/*
 * Bridges Unity to Google Play in-app updates, creating a fresh AppUpdateManager for Unity's
 * current activity on every call and acting only in the async listeners. checkUpdateState only
 * reports availability back to a Unity object by message, while updateWithStore launches the
 * immediate update flow itself. The two share no state and can be called in either order.
 */
package com.obvalor.inappupdate;

import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.unity3d.player.UnityPlayer;

public final class InAppUpdateMainKt {
    /**
     * Request code under which the activity receives the result of the immediate update flow.
     */
    public static final int MY_REQUEST_CODE = 984351;

    public static void checkUpdateState(String receiver, String callback) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(UnityPlayer.currentActivity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Sends the string "true" only when an update exists and may be installed immediately;
            // any other state, and a failed lookup, sends "false".
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                UnityPlayer.UnitySendMessage(receiver, callback, "true");
            } else {
                UnityPlayer.UnitySendMessage(receiver, callback, "false");
            }
        }).addOnFailureListener(e -> UnityPlayer.UnitySendMessage(receiver, callback, "false"));
    }

    public static void updateWithStore() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(UnityPlayer.currentActivity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE,
                            UnityPlayer.currentActivity, MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
