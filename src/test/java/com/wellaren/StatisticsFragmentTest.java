/*
 * Robolectric tests that open the statistics screen for module 1 and check its rows, empty view,
 * toasts, refresh handling and theme colours. startServer starts a ForumServer before each test
 * and points the app's forum URL at it; a test may repoint the URL at a server that gives every
 * call the same answer. Each test runs finishTasks after starting the screen or clicking, so every
 * load has ended before the asserts, and stopServers shuts down whichever servers the test left
 * running.
 */
package com.wellaren;

import static com.wellaren.Screens.finishTasks;
import static com.wellaren.Screens.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nigerian.gospel.music.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;

import com.sun.net.httpserver.HttpServer;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The statistics screen as ForumStatisticsActivity shows it, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    /**
     * The app under test; its settings hold the forum URL and the theme colours that tests change
     * before start().
     */
    private ApplicationContext app;
    /**
     * The server the forum URL points at unless a test moves it; a test that starts a new one
     * assigns it here, so stopServers stops the latest one.
     */
    private ForumServer server;
    /**
     * Null unless answerEveryCallWith ran in this test.
     */
    private HttpServer fixedAnswer;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Screens.startForumServer();
    }

    @After
    public void stopServers() {
        server.stop();
        if (fixedAnswer != null) {
            fixedAnswer.stop(0);
        }
    }

    /** Points the app at a server that gives this answer to every call. */
    private void answerEveryCallWith(String json) throws Exception {
        // Loopback on port 0, so the system picks a free port, which the forum URL below reads
        // back.
        fixedAnswer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, so each call the app makes gets this json with
        // status 200.
        fixedAnswer.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixedAnswer.start();
        app.configManager.settings.ForumUrl = "http://localhost:" + fixedAnswer.getAddress().getPort();
    }

    private static Activity start() {
        // The screen reads the module id from the ARG_MODULE_ID extra; setup() takes the activity
        // through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        return Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
    }

    private static boolean showsEmptyView(Activity activity) {
        // Both checks are needed: a screen that shows neither the empty view nor the card, or both
        // of them, does not count as empty.
        return activity.findViewById(R.id.empty).isShown() && !activity.findViewById(R.id.card_statistics_stats).isShown();
    }

    @Test
    public void showsOneGroupedRowPerCountOfTheServer() throws Exception {
        Activity statistics = start();
        finishTasks();
        assertEquals("Statistics", Screens.title(statistics, R.id.card_statistics_stats));
        // Rows follow the server's field order: totalThreads, totalPosts, totalMembers,
        // activeMembers, totalOnline, guestOnline. With no one signed in, Online is 0 members plus
        // 3 guests, the same as Guests online; counts of 1,000 or more get grouping commas.
        assertEquals(asList("Threads=3", "Posts=1,484", "Members=3", "Active members=2", "Online=3", "Guests online=3"),
                rows(statistics, R.id.card_statistics_stats));
        assertFalse(statistics.findViewById(R.id.empty).isShown());
        assertEquals(View.GONE, statistics.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void showsTheEmptyViewWhenThereIsNothingToShow() throws Exception {
        // Moves every call under /closed, a path that no case of ForumServer.handle matches, so
        // the server's default failure comes back and its message is shown as a toast.
        app.configManager.settings.ForumUrl += "/closed";
        Activity failed = start();
        finishTasks();
        assertTrue(showsEmptyView(failed));
        assertEquals("The forum does not know this call.", ShadowToast.getTextOfLatestToast());

        server.stop();
        // Clears the toast above, so the count below shows that an unreachable server gives no
        // toast.
        ShadowToast.reset();
        Activity noServer = start();
        finishTasks();
        assertTrue(showsEmptyView(noServer));
        assertEquals(0, ShadowToast.shownToastCount());

        // A successful answer with no counts at all still leaves the card with nothing to show.
        answerEveryCallWith("{\"success\":true,\"data\":{}}");
        Activity noCounts = start();
        finishTasks();
        assertTrue(showsEmptyView(noCounts));
    }

    @Test
    public void longValuesAreCutAndATapShowsTheWholeValue() throws Exception {
        // Long.MAX_VALUE, whose grouped form 9,223,372,036,854,775,807 has 25 characters; the row
        // keeps the first 19 and adds "...", and row() below looks the row up by that cut string.
        answerEveryCallWith("{\"success\":true,\"data\":{\"totalPosts\":9223372036854775807}}");
        Activity statistics = start();
        finishTasks();
        assertEquals(asList("Posts=9,223,372,036,854,7..."), rows(statistics, R.id.card_statistics_stats));
        Screens.row(statistics, R.id.card_statistics_stats, "Posts=9,223,372,036,854,7...").performClick();
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshIsIgnoredWhileLoadingAndRequest111Reloads() throws Exception {
        // Holds every task queued from here on, so the screen's first load is still pending when
        // refresh is clicked.
        CountDownLatch gate = Screens.holdTasks();
        Activity statistics = start();
        // Were the refresh below not ignored, its load would find no server.
        Screens.afterTasks(server::stop);
        shadowOf(statistics).clickMenuItem(R.id.menu_refresh);
        // Releases the first load, which runs against the live server before the queued stop.
        gate.countDown();
        finishTasks();
        assertFalse(showsEmptyView(statistics));

        // The screen is no longer loading, so this refresh loads again and, with the server
        // stopped, fails.
        shadowOf(statistics).clickMenuItem(R.id.menu_refresh);
        finishTasks();
        assertTrue(showsEmptyView(statistics));

        // A new server on a new port; startForumServer repoints the URL and this field, so
        // stopServers stops this one. The fragment sits in android.R.id.content, and request code
        // 111 with RESULT_OK makes it load again.
        server = Screens.startForumServer();
        ((ForumStatisticsActivity) statistics).getSupportFragmentManager().findFragmentById(android.R.id.content)
                .onActivityResult(111, Activity.RESULT_OK, null);
        finishTasks();
        assertFalse(showsEmptyView(statistics));
    }

    @Test
    public void darkThemeAndLightActionBarPickDarkTitleAndBlackIcon() throws Exception {
        // A dark theme with a light action bar colour.
        app.configManager.settings.PrimaryBgColor = "DARK";
        app.configManager.settings.ActionBarBgColor = "#FFEB3B";
        Activity statistics = start();
        finishTasks();
        TextView title = statistics.findViewById(R.id.card_header_title);
        // The title takes the dark theme's title colour, the first row label is white, and the
        // refresh icon is the black one, read back from the resource id the drawable was created
        // from.
        assertEquals(statistics.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) statistics.findViewById(R.id.row_label)).getCurrentTextColor());
        assertEquals(R.drawable.ic_refresh_black_24dp,
                shadowOf(shadowOf(statistics).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}
