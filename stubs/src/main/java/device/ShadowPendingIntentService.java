// Stand-in for the device's sending of a PendingIntent (IActivityManager.sendIntentSender): the intent goes out as
// its creator's, also when the caller passes no Context, so an activity reaches the activity task manager (ActivityTasks).
package device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class ShadowPendingIntentService extends ShadowPendingIntent {
    @Implementation
    @Override
    protected void send(Context context, int code, Intent intent, PendingIntent.OnFinished onFinished, Handler handler,
            String requiredPermission, Bundle options) throws PendingIntent.CanceledException {
        super.send(context == null ? getSavedContext() : context, code, intent, onFinished, handler, requiredPermission, options);
    }
}
