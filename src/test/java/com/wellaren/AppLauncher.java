package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nigerian.gospel.music.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, this machine's Android host, against the forum server of the settings:
 * MainActivity, then a tap on Statistics. Prints what each screen shows; asserts nothing. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.finishTasks();
        print(main, R.id.card_account);
        print(main, R.id.card_forum);

        Screens.row(main, R.id.card_forum, "Statistics").performClick();
        Activity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Screens.finishTasks();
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
