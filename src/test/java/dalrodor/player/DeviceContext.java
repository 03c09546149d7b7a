package dalrodor.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The app's Context as Android has it where Robolectric's differs: a broadcast is parcelled when
 * it is sent, so the sender may reuse and change its Intent afterwards (the older app does), and a
 * bind reaches the app's own service that Device runs.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContext extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return Device.current.bind(intent, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Device.current.unbind(connection);
    }

    /** A PendingIntent keeps the intent as it was when made, though its maker reuses the Intent afterwards (the widgets do). */
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
        }
    }
}
