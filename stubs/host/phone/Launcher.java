/*
 * Stand-in for the phone's launcher: under Robolectric, which has created App from the manifest,
 * it starts the manifest's launcher activity as a tap on the app's icon would and prints the screen
 * it shows. Given -Demail and -Dpassword, it types them into the login form, taps Login and prints
 * the screen it lands on. Run it with the README's start command.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zallemex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Phone.boot();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch);

        String email = System.getProperty("email");
        if (email != null && !email.isEmpty()) {
            ((EditText) screen.findViewById(R.id.emailInput)).setText(email);
            ((EditText) screen.findViewById(R.id.passwordInput)).setText(System.getProperty("password", ""));
            System.out.println("Typed the email and password, tapped Login");
            screen.findViewById(R.id.loginButton).performClick();
            // Unlike a phone, whose main looper runs by itself, Robolectric's main looper here
            // runs posted tasks only when it is idled. Each round therefore sleeps 100 ms to let
            // background work finish, then idles the looper. After 100 rounds, about ten seconds,
            // it stops waiting for a dialog or a started activity.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null
                    && shadowOf(screen).peekNextStartedActivity() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                show(next);
            } else if (ShadowDialog.getLatestDialog() != null) {
                System.out.println("Dialog:");
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
        }
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView loading " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
