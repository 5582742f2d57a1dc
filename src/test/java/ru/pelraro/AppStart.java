package ru.pelraro;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app against the mail API stand-in, prints the sign-in
 * screen, signs in (-Dlogin, -Dpassword; alice's by default) and prints the screen that opens.
 * Its name is outside surefire's default includes, so "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Mail API stand-in on 127.0.0.1:" + AppRun.startServer());
        Activity screen = AppRun.launch();
        System.out.println(AppRun.dump(screen));
        Activity main = AppRun.signIn(screen, System.getProperty("login", AppRun.ALICE),
                System.getProperty("password", AppRun.ALICE_PASSWORD));
        System.out.println(AppRun.dump(main != null ? main : screen));
    }
}
