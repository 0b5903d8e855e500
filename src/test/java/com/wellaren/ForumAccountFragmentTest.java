/*
 * Runs MainActivity against a ForumServer that is started before and stopped after each test, and
 * checks through the Screens helpers what the account card, forum card, menu and started intents
 * show. Tests change the cached ForumAccountManager for module 1, the stored or cached
 * credentials, or the settings directly, then call refreshAccountState so that a new fragment
 * reads that state. They call finishTasks before any assertion so that background loads have
 * completed. Screens.holdTasks returns a latch that keeps background work from finishing until it
 * is counted down, which lets a test see the screen mid-load.
 */
package com.wellaren;

import static com.wellaren.Screens.finishTasks;
import static com.wellaren.Screens.rows;
import static com.wellaren.Screens.title;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nigerian.gospel.music.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountManager;
import com.wellaren.forum.account.ForumAccountFragment;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** The account screen as MainActivity shows it, against the forum server stand-in and its data file. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ApplicationContext app;
    private ForumAccountManager account;
    private ForumServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric builds a fresh application for each test, so caches and preferences start
        // empty.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // As on a current target, where only an activity may start another without FLAG_ACTIVITY_NEW_TASK.
        app.getApplicationInfo().targetSdkVersion = 34;
        // getAccount caches, so this is the same object the fragment reads, and edits to it show
        // after a refresh.
        account = app.accountCache.getAccount(1);
        server = Screens.startForumServer();
    }

    @After
    public void stopServer() {
        // The server is stopped after every test, so the next test starts a new one.
        server.stop();
    }

    private static MainActivity start() {
        // setup runs the activity from create through resume, so onCreate adds the fragment and
        // its load begins.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void storeCredentials(String token, String password) {
        // Only the persistent store is written, so the load at start must read the pair from it to
        // sign in, as the first test expects.
        app.credentialStore.setToken(account, token);
        app.credentialStore.setPassword(account, password);
    }

    /** Taps a row; what it started, with its request code (-1: not for a result). */
    private static ShadowActivity.IntentForResult tap(Activity activity, int cardId, String label) {
        Screens.row(activity, cardId, label).performClick();
        // Each call takes the next recorded intent, or null when the tap started nothing, which
        // the Profile check relies on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static int iconRes(MenuItem item) {
        // Returns 0 when no icon is set; otherwise, the resource the drawable was created from.
        return item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void loadFetchesConfigAndStoredUserThenShowsBothCards() throws Exception {
        storeCredentials("ada", "lovelace");
        CountDownLatch gate = Screens.holdTasks();
        MainActivity main = start();
        // With the gate closed the load has not finished, so both cards stay hidden behind the
        // progress view.
        assertEquals(View.GONE, main.findViewById(R.id.card_account).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.card_forum).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());

        gate.countDown();
        finishTasks();
        // The account card is titled with the stored login name and offers the four signed-in
        // rows.
        assertEquals("ada", title(main, R.id.card_account));
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));
        assertEquals("Forum", title(main, R.id.card_forum));
        assertEquals(asList("People", "Statistics"), rows(main, R.id.card_forum));
        assertTrue(main.findViewById(R.id.card_account).isShown() && main.findViewById(R.id.card_forum).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signedOutAccountCardOffersSignUpOnlyWhenRegistrationIsOn() throws Exception {
        MainActivity main = start();
        finishTasks();
        assertEquals("Account", title(main, R.id.card_account));
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));
        SimpleDraweeView avatar = main.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
        // Signed out, the header shows the light default avatar, which is checked through the
        // image controller's description of its uri.
        assertTrue(avatar.getController().toString().contains("uri=" + UriUtil.getUriForResourceId(R.drawable.default_avatar_light) + ","));

        // The flag is edited on the cached account, and after a refresh Sign up must be gone.
        account.forumConfig.registrationEnabled = "0";
        main.refreshAccountState();
        finishTasks();
        assertEquals(asList("Sign in"), rows(main, R.id.card_account));
    }

    @Test
    public void signedInAccountCardFollowsTheMessagingFlagsAndFallsBackToAccountTitle() throws Exception {
        // Config is loaded here, before start, so the flags can be set first.
        app.accountCache.loadForumConfig(1);
        account.forumConfig.messagingEnabled = "0";
        account.user = new ForumAccountManager.User();
        // An empty user name makes the title fall back to "Account", and a user set directly
        // counts as signed in.
        account.user.userName = "";
        MainActivity main = start();
        finishTasks();
        assertEquals("Account", title(main, R.id.card_account));
        assertEquals(asList("Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));

        account.forumConfig.messagingEnabled = "1";
        // null counts as off, since only "1" enables a flag.
        account.forumConfig.conversationEnabled = null;
        main.refreshAccountState();
        finishTasks();
        assertEquals(asList("Messages", "Profile", "Sign out"), rows(main, R.id.card_account));
    }

    @Test
    public void peopleRowNeedsConfigAndVisibleMembersAndGuestListOrSignIn() throws Exception {
        app.accountCache.loadForumConfig(1);
        account.forumConfig.guestMemberList = "0";
        MainActivity main = start();
        finishTasks();
        // Guests may not list members, so a signed-out card shows only Statistics.
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));

        account.user = new ForumAccountManager.User();
        main.refreshAccountState();
        finishTasks();
        assertEquals(asList("People", "Statistics"), rows(main, R.id.card_forum));

        // hideMemberList takes priority even when signed in.
        account.forumConfig.hideMemberList = "1";
        main.refreshAccountState();
        finishTasks();
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));

        account.forumConfig = null;
        // With config cleared and the server down, no config can load, so People stays hidden.
        server.stop();
        main.refreshAccountState();
        finishTasks();
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));
    }

    @Test
    public void rowTapsOpenTheirScreensWithTheModule() throws Exception {
        MainActivity main = start();
        finishTasks();
        // 3 and 7 are the request codes on which MainActivity.onActivityResult refreshes.
        assertEquals(3, tap(main, R.id.card_account, "Sign in").requestCode);
        assertEquals(7, tap(main, R.id.card_account, "Sign up").requestCode);

        // Only the cache holds the pair here, and refreshing makes the load sign in with it.
        app.accountCache.setCredentials("ada", "lovelace");
        main.refreshAccountState();
        finishTasks();
        String[][] taps = {{"Statistics", "ForumStatisticsActivity"}, {"People", "ForumPeopleActivity"}};
        for (String[] labelScreen : taps) {
            Intent intent = tap(main, R.id.card_forum, labelScreen[0]).intent;
            assertEquals("com.wellaren.activity.forum." + labelScreen[1], intent.getComponent().getClassName());
            // Every forum row passes module 1, the id under test.
            assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
        assertTrue(tap(main, R.id.card_account, "Messages").intent.getComponent().getClassName().endsWith("ForumMessageActivity"));
        assertTrue(tap(main, R.id.card_account, "Conversations").intent.getComponent().getClassName().endsWith("ForumConversationActivity"));
        Intent profile = tap(main, R.id.card_account, "Profile").intent;
        assertTrue(profile.getComponent().getClassName().endsWith("ForumProfileActivity"));
        assertEquals("ada", profile.getStringExtra("ARG_USER_NAME"));
        // User id and name come from the server's sign-in answer.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        account.user = null;
        // The Profile row is still on screen, but with no user the tap starts nothing.
        assertNull(tap(main, R.id.card_account, "Profile"));
    }

    @Test
    public void signInChecksTheServerThenSavesAndRefreshesTheAccountCard() throws Exception {
        MainActivity main = start();
        finishTasks();
        Intent request = tap(main, R.id.card_account, "Sign in").intent;
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request).setup().get();
        ((TextView) signIn.findViewById(R.id.login_name)).setText("ada");
        ((TextView) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        finishTasks();
        // The server's rejection message is shown, the screen stays open and nothing is stored.
        assertEquals("Wrong login name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertNull(app.credentialStore.getToken(account));

        ((TextView) signIn.findViewById(R.id.password)).setText("lovelace");
        signIn.findViewById(R.id.sign_in).performClick();
        finishTasks();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Success finishes with RESULT_OK and stores the pair for this module.
        assertEquals("lovelace", app.credentialStore.getPassword(account));

        // Robolectric does not return results by itself, so the result is handed to MainActivity,
        // which rebuilds the account screen.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        finishTasks();
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));
    }

    @Test
    public void signOutAsksThenEndsTheSessionAndShowsSignedOutCards() throws Exception {
        storeCredentials("ada", "lovelace");
        MainActivity main = start();
        finishTasks();
        // Four members are online while this member is signed in; the drop to three at the end
        // shows that the server ended the session.
        assertEquals(4L, (long) app.accountCache.getStatistics(1).data.totalOnline);

        Screens.row(main, R.id.card_account, "Sign out").performClick();
        // The negative button cancels, so the rows and the stored token stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        finishTasks();
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));
        assertEquals("ada", app.credentialStore.getToken(account));

        Screens.row(main, R.id.card_account, "Sign out").performClick();
        // Confirming signs out: the cached pair, the stored token and the account's user are all
        // cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));
        assertNull(account.user);
        assertNull(app.credentialStore.getToken(account));
        assertFalse(app.accountCache.hasCredentials());
        assertEquals(3L, (long) app.accountCache.getStatistics(1).data.totalOnline);
    }

    @Test
    public void refreshIsIgnoredWhileALoadRunsAndRequest111Reloads() throws Exception {
        CountDownLatch gate = Screens.holdTasks();
        MainActivity main = start();
        // Were the refresh below not ignored, its load would find these credentials and sign in.
        Screens.afterTasks(() -> app.accountCache.setCredentials("ada", "lovelace"));
        // The first load is still held, so this refresh must be ignored.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        gate.countDown();
        finishTasks();
        // Only the held load ran, and it ran before the pair was set, so the card stays signed
        // out.
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));

        // With no load running, this refresh goes ahead and signs in with the pair.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        finishTasks();
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));

        account.user = null;
        app.accountCache.setCredentials(null, null);
        // Request code 111 sent to the fragment itself reloads; with the user and the pair
        // cleared, the card shows signed out.
        main.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
        finishTasks();
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));
    }

    @Test
    public void searchShowsWhenGuestsMaySearchOrSignedInAndSubmitOpensResults() throws Exception {
        CountDownLatch gate = Screens.holdTasks();
        MainActivity main = start();
        gate.countDown();
        finishTasks();
        MenuItem search = menuItem(main, R.id.menu_search);
        // The server's config lets guests search, so the item shows while signed out.
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("hymns", true);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertTrue(results.getComponent().getClassName().endsWith("ForumSearchActivity"));
        assertEquals("hymns", results.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(1L, results.getLongExtra("ARG_MODULE_ID", 0));
        // Submitting opens the results screen with the query and the module, and collapses the
        // search view.
        assertFalse(search.isActionViewExpanded());

        account.forumConfig.guestSearchEnabled = "0";
        main.refreshAccountState();
        finishTasks();
        // Guest search turned off with no user hides search; setting a user brings it back.
        assertFalse(menuItem(main, R.id.menu_search).isVisible());

        account.user = new ForumAccountManager.User();
        main.refreshAccountState();
        finishTasks();
        assertTrue(menuItem(main, R.id.menu_search).isVisible());
    }

    @Test
    public void darkThemeAndActionBarColourPickLayoutsTitleAndIcons() throws Exception {
        app.configManager.settings.PrimaryBgColor = "DARK";
        app.configManager.settings.ActionBarBgColor = "#FFEB3B";
        MainActivity main = start();
        finishTasks();
        View screen = main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // DARK gives the 0xFF212121 background, the dark title colour and white row labels.
        assertEquals(0xFF212121, ((ColorDrawable) screen.getBackground()).getColor());
        TextView title = main.findViewById(R.id.card_account).findViewById(R.id.card_header_title);
        assertEquals(main.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());
        // #FFEB3B weighs to about 0.87 luminance (0.299·255 + 0.587·235 + 0.114·59 = 220.9,
        // divided by 255), a light bar, so the icons are black; #3F51B5 gives about 0.34, so its
        // icons are white.
        assertEquals(R.drawable.ic_refresh_black_24dp, iconRes(menuItem(main, R.id.menu_refresh)));
        assertEquals(R.drawable.ic_search_black_24dp, iconRes(menuItem(main, R.id.menu_search)));

        app.configManager.settings.PrimaryBgColor = "LIGHT";
        app.configManager.settings.ActionBarBgColor = "#3F51B5";
        main.refreshAccountState();
        finishTasks();
        assertEquals(main.getResources().getColor(R.color.theme_light_title), ((TextView) main.findViewById(R.id.card_header_title)).getCurrentTextColor());
        assertEquals(R.drawable.ic_refresh_white_24dp, iconRes(menuItem(main, R.id.menu_refresh)));
        assertEquals(R.drawable.ic_search_white_24dp, iconRes(menuItem(main, R.id.menu_search)));

        // An unparseable colour leaves the menu without icons and logs an error under the tag
        // "wellaren".
        app.configManager.settings.ActionBarBgColor = "blue-ish";
        ShadowLog.clear();
        main.refreshAccountState();
        finishTasks();
        assertEquals(0, iconRes(menuItem(main, R.id.menu_refresh)));
        assertFalse(ShadowLog.getLogsForTag("wellaren").isEmpty());
    }
}
