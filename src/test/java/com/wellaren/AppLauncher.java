/*
 * Each step acts on a screen and calls Screens.finishTasks before reading it. It then prints the
 * screen's title with a card's title and rows. The account card is printed again after a sign-in,
 * and the statistics card is printed only when it is shown.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nigerian.gospel.music.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric, this machine's Android host, against the forum server of the settings:
 * MainActivity, a sign-in when asked for, then a tap on Statistics. Prints what each screen shows; asserts nothing. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.finishTasks();
        print(main, R.id.card_account);
        print(main, R.id.card_forum);

        // -Dlogin=NAME -Dpassword=PASSWORD: sign in through the sign-in screen, as a tap on Sign in opens it.
        if (System.getProperty("login") != null) {
            Screens.row(main, R.id.card_account, "Sign in").performClick();
            // The tap only records the intent; building the sign-in screen from it gives that
            // screen the extras the account screen set.
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request).setup().get();
            ((TextView) signIn.findViewById(R.id.login_name)).setText(System.getProperty("login"));
            ((TextView) signIn.findViewById(R.id.password)).setText(System.getProperty("password"));
            signIn.findViewById(R.id.sign_in).performClick();
            Screens.finishTasks();
            // isFinishing marks the success path, which finishes the screen; otherwise the latest
            // toast holds the server's message.
            System.out.println(signIn.getTitle() + ": " + (signIn.isFinishing() ? "signed in" : ShadowToast.getTextOfLatestToast()));
            // Robolectric does not hand results back by itself; this passes the sign-in's result
            // code to MainActivity.onActivityResult, which rebuilds the account screen on
            // RESULT_OK.
            shadowOf(main).receiveResult(request, shadowOf(signIn).getResultCode(), null);
            Screens.finishTasks();
            print(main, R.id.card_account);
        }

        Screens.row(main, R.id.card_forum, "Statistics").performClick();
        // Statistics is started without a result, so it is read with getNextStartedActivity.
        Activity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Screens.finishTasks();
        // When the stats card is hidden, a fallback line is printed instead.
        if (statistics.findViewById(R.id.card_statistics_stats).isShown()) {
            print(statistics, R.id.card_statistics_stats);
        } else {
            System.out.println(statistics.getTitle() + ": No statistics");
        }
    }

    private static void print(Activity activity, int cardId) {
        System.out.println(activity.getTitle() + " | " + Screens.title(activity, cardId) + ": " + Screens.rows(activity, cardId));
    }
}
