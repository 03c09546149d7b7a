package dalrodor.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Android does for the app in a test: starts the services and activities it asks for, runs
 * the main looper while its threads reach the stand-in server, and keeps the newest activity.
 */
class Device {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    Activity top;

    static Device current;
    private final Map<ServiceConnection, Intent> bound = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();

    Device() {
        current = this;
        standin.StandInServer.ensureStarted();
        // a new process: the app's statics outlive a Robolectric test
        ActivityStack.getInstance().init();
        // The screen is locked, as when an alarm starts the app; Robolectric's keyguard throws
        // on the null callback Android allows when it is not locked.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches an activity with an intent, as the launcher or a notification would. */
    Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            top = controller.get();
            activities.put(top, controller);
            return top;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user is back at an activity that another covered: Android pauses, stops, restarts and resumes it. */
    void returnTo(Activity activity) {
        activities.get(activity).pause().stop().restart().resume();
        top = activity;
    }

    /** The screen turns: Android destroys the activity and makes it anew. */
    void rotate(Activity activity) {
        ActivityController<? extends Activity> controller = activities.remove(activity).recreate();
        top = controller.get();
        activities.put(top, controller);
    }

    Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), type));
    }

    /** The user types an e-mail login into the login screen and sends it. */
    static void typeLogin(MemberActivity member, String email, String password) {
        ((EditText) member.findViewById(R.id.et_email)).setText(email);
        ((EditText) member.findViewById(R.id.et_password)).setText(password);
        member.findViewById(R.id.tv_submit).performClick();
    }

    /** Logs in on the login screen that a tap opens; true once the login is taken and the screen closes. */
    boolean logInOnScreen(String email, String password) {
        if (!runUntil(() -> top instanceof MemberActivity, 10000)) return false;
        MemberActivity member = (MemberActivity) top;
        typeLogin(member, email, password);
        return runUntil(member::isFinishing, 10000);
    }

    /** The user logged in to My U on an earlier run. */
    void loggedIn(String id, String password) {
        app().getSharedPreferences("myU", 0).edit().putString("id", id).putString("pw", password).commit();
    }

    /** Starts the app from the launcher and runs it to MainActivity, with the lists loaded. */
    MainActivity startApp() {
        launch(LaunchActivity.class);
        // the first run asks to go on before it downloads the lists
        runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.findViewById(R.id.tv_submit).performClick();
        if (!runUntil(() -> top instanceof MainActivity, 20000)) throw new AssertionError("the app did not reach MainActivity");
        return (MainActivity) top;
    }

    /** The list of the fragment MainActivity shows in "fl". */
    static ListView shownList(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.lv);
    }

    /** A row of the shown list, as its adapter makes it. */
    static View row(FragmentActivity activity, int index) {
        return row(shownList(activity), index);
    }

    static View row(ListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /** Taps the row of the shown list that reads the text (or the first row, for null), as a user would; false while there is none. */
    static boolean tapRow(FragmentActivity activity, String text) {
        return tapRow(shownList(activity), text);
    }

    static boolean tapRow(ListView list, String text) {
        if (list == null || list.getAdapter() == null) return false;
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (text == null || shows(row, text)) {
                // rows with a click listener of their own take the tap themselves
                return row.hasOnClickListeners() ? row.performClick() : list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Runs the app for up to the given time, or until the condition holds. */
    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    void run(long millis) {
        runUntil(() -> false, millis);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) startService(intent);
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) launch(intent);
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() != null) controller(intent).withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds as Android does: the service is created if need be, its onBind answers, and the connection hears of it on the main thread. */
    boolean bind(Intent intent, ServiceConnection connection) {
        if (intent.getComponent() == null) return false;
        IBinder binder = controller(intent).get().onBind(intent);
        bound.put(connection, intent);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
        return true;
    }

    void unbind(ServiceConnection connection) {
        Intent intent = bound.remove(connection);
        if (intent == null) throw new IllegalArgumentException("Service not registered: " + connection);
        controller(intent).get().onUnbind(intent);
    }

    /** The app's process ends: its services are destroyed, as their threads would outlive a Robolectric test. */
    void end() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }
}
