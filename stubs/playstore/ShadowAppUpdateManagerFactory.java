// Stand-in for the Play Store app, which is not here: under Robolectric, AppUpdateManagerFactory.create
// hands out the Play library's own FakeAppUpdateManager, one per game, instead of a manager that
// talks to the store.
package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    public static FakeAppUpdateManager store;

    @Implementation
    public static AppUpdateManager create(Context context) {
        // It ignores later contexts and shares one fake, while the library's manager talks to the
        // Play Store.
        if (store == null) {
            store = new FakeAppUpdateManager(context);
        }
        return store;
    }

    /** A new store, for a new game. */
    public static void reset() {
        store = null;
    }
}
