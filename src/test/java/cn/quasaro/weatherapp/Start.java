package cn.quasaro.weatherapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cn.quasaro.weatherapp.activity.MobileLoginActivity;
import standin.DataService;

/**
 * The start command (see README): starts the data-service stand-in, then launches the app as a
 * device would and follows each activity that the app itself starts. Once a screen settles, it
 * saves a picture of it under target/screens/ and prints the activity's name. Given a phone number
 * (-Dphone=13800000000), it signs in on the sign-in screen as a person does, with the SMS code that
 * the stand-in prints, and goes on to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        DataService.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            String phone = System.getProperty("phone");
            if (activity instanceof MobileLoginActivity && phone != null) {
                ((TextView) activity.findViewById(R.id.txtUsername)).setText(phone);
                activity.findViewById(R.id.btnCode).performClick();
                Screens.idleUntil(() -> DataService.lastSmsCode(phone) != null, 5000);
                ((TextView) activity.findViewById(R.id.txtPassword)).setText(DataService.lastSmsCode(phone));
                activity.findViewById(R.id.btnLogin).performClick();
            }
            intent = Screens.nextStarted(activity, 5000);
            Screens.save(activity, new File("target/screens", n + "-" + screen.getSimpleName() + ".png"));
            System.out.println("Screen " + n + ": " + screen.getName());
        }
    }
}
