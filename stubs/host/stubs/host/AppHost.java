package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.backend.ClinicServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: Robolectric stands in for the device. Run by the README's start command, it
 * starts the clinic stand-in on 127.0.0.1, points ApiClient at it, opens the manifest's launcher
 * activity and prints what its first screen shows. Tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Starts the clinic stand-in once for the whole JVM and points ApiClient (api.baseUrl) at it;
     * run it before the application is created (@BeforeClass), since ApiClient reads it once.
     */
    @BeforeClass
    public static synchronized void startBackend() throws Exception {
        if (System.getProperty("api.baseUrl") == null)
            System.setProperty("api.baseUrl", new ClinicServer(0).baseUrl());
    }

    /** What the device does for the app at its start and Robolectric does not: manifest providers. */
    public static void startProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (! condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting on the main looper");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts an activity's screen shows, a line each; an empty field shows its hint in brackets. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0)
            out.append("[").append(((EditText) view).getHint()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void start() throws Exception {
        System.out.println("clinic stand-in: " + System.getProperty("api.baseUrl"));
        startProviders();
        Activity activity = launch().get();
        // the first answers (home ETA, roadblock) have a few seconds to arrive
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + screen(activity));
    }
}
