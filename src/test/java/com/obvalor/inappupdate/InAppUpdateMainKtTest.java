package com.obvalor.inappupdate;

import static com.obvalor.example.UnityHostExample.await;
import static com.obvalor.example.UnityHostExample.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.obvalor.example.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateMainKtTest {
    private FakeAppUpdateManager store;

    @Before
    public void startGame() {
        // The cast holds because the shadow factory returns a FakeAppUpdateManager; startActivity
        // has to run first because it clears the store that create then rebuilds.
        store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(UnityHostExample.startActivity());
    }

    @Test
    public void checkUpdateStateSendsTrueOnlyForAnAvailableImmediateUpdate() throws Exception {
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        assertEquals("UpdateReceiver.OnUpdateState: false", awaitMessage(1));

        store.setUpdateAvailable(2);
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        assertEquals("UpdateReceiver.OnUpdateState: true", awaitMessage(2));

        // An update that allows only the flexible flow does not count, so the check reports false.
        store.setUpdateAvailable(3, AppUpdateType.FLEXIBLE);
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        assertEquals("UpdateReceiver.OnUpdateState: false", awaitMessage(3));

        // With an install error set, the check reports false even though an update is still
        // available.
        store.setInstallErrorCode(InstallErrorCode.ERROR_APP_NOT_OWNED);
        InAppUpdateMainKt.checkUpdateState("UpdateReceiver", "OnUpdateState");
        assertEquals("UpdateReceiver.OnUpdateState: false", awaitMessage(4));
    }

    @Test
    public void updateWithStoreStartsTheImmediateFlowOnlyWhenAnUpdateIsAvailable() throws Exception {
        InAppUpdateMainKt.updateWithStore();
        // When no flow should start there is nothing to await, so the looper is idled once to let
        // posted work run before the negative assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.isImmediateFlowVisible());

        store.setUpdateAvailable(2);
        InAppUpdateMainKt.updateWithStore();
        // await treats false as "not yet", so this returns only once the flow shows.
        assertTrue(await(store::isImmediateFlowVisible));
    }
}
