/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state, and one with forum-wide entries such as statistics and the member list.
 * onActivityCreated looks up the account for the module id in the arguments, hides both card views
 * and starts CardLoadTask. That task loads the forum config and user off the UI thread, then
 * builds fresh cards, shows them, fades out the progress bar and invalidates the menu. Tapping a
 * row starts another activity carrying the module id, and sign-out clears the user and stored
 * credentials before starting AccountRefreshTask. The options menu offers a refresh that reruns
 * the load, and a search view that hands submitted queries to a search activity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountManager;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.AccountCache;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nigerian.gospel.music.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Set in onActivityCreated from the account cache and shared by both cards, both tasks and the
     * menu code; the cards read it while they are built, so it must be set before any card is
     * created.
     */
    private ForumAccountManager account;
    private CardViewNative accountCard;
    /**
     * The most recent load; the refresh menu item reads its status to avoid starting a second load
     * while one is still running.
     */
    private CardLoadTask loadTask;
    private CardViewNative forumCard;
    /**
     * Filled in by onCreateOptionsMenu and used again in onQueryTextSubmit to collapse the search
     * field after a query is sent.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;
    /**
     * Assigned in onCreate, which runs before onCreateView, so the theme check there can rely on
     * it.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the fragment arguments and passed as ARG_MODULE_ID to every activity this screen
     * starts, and to the cache loads.
     */
    protected long moduleId;

    /**
     * The fade animation does not change the view's visibility property, so the bar would stay in
     * the layout after fading; this listener sets it to GONE once the animation ends.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Forum-wide card; its rows are fixed when init() runs, so reflecting a new config or sign-in
     * state needs a new instance, which CardLoadTask builds on each load.
     */
    public final class ForumInfoCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

        public ForumInfoCard(Context context) {
            super(context);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            // The list is recreated on each call, so rows never pile up from an earlier build.
            this.items = new ArrayList<>();
            // People are listed when the forum allows it for guests or the user is signed in
            ForumAccountManager forumAccount = ForumAccountFragment.this.account;
            // A null config hides People whatever the sign-in state, and a hidden member list
            // hides it even for signed-in users; for example a guest with guestMemberList "1" sees
            // People, while a guest with guestMemberList "0" sees only Statistics.
            boolean showPeople = forumAccount.forumConfig != null && !forumAccount.isMemberListHidden()
                    && ((forumAccount.forumConfig.guestMemberList != null && forumAccount.forumConfig.guestMemberList.equals("1"))
                    || forumAccount.isSignedIn());
            if (showPeople) {
                ForumInfoItem it = new ForumInfoItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.people);
                it.type = "PEOPLE";
                it.iconRes = R.drawable.ic_group_grey600_48dp;
                this.items.add(it);
            }
            // Statistics is added unconditionally, so this card always has at least one row, and
            // People, when present, comes before it.
            ForumInfoItem it = new ForumInfoItem(this);
            it.label = ForumAccountFragment.this.getString(R.string.statistics);
            it.type = "STATISTICS";
            it.iconRes = R.drawable.ic_view_list_grey600_18dp;
            this.items.add(it);

            return this.items;
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            // imageUrl is left unset here, so setupInnerViewElements finds it empty and hides the
            // header icon; only the title shows.
            ForumInfoHeader header = new ForumInfoHeader(this.mContext);
            header.mTitle = ForumAccountFragment.this.getString(R.string.forum);

            return header;
        }

        @Override
        protected final void initCard() {
            this.a(false);
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row, View v) {
            TextView label = (TextView) v.findViewById(R.id.row_label);
            TextView value = (TextView) v.findViewById(R.id.row_value);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);

            ForumInfoItem item = (ForumInfoItem) row;

            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Tints every icon with the same fixed translucent colour, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return v;
        }

        @Override
        public final int getChildLayoutId() {
            // Any PrimaryBgColor other than exactly "DARK" falls to the light row layout.
            if (ForumAccountFragment.this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Row model whose type string routes taps; the strings assigned in initChildren must match
         * the ones compared in onItemClick, or the tap does nothing.
         */
        public final class ForumInfoItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String type;

            public ForumInfoItem(it.gmariotti.cardslib.library.internal.Card base) {
                super(base);

                // Open the screen that belongs to the tapped row
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row) {
                        ForumInfoItem item = (ForumInfoItem) row;

                        // Rows whose type matches neither branch are ignored on tap.
                        if (item.type.equals("STATISTICS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        } else if (item.type.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        public final class ForumInfoHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public ForumInfoHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            public String imageUrl;

            /**
             * The inflated header may lack either view; each is looked up by id and skipped when
             * absent, and a null view returns before any lookup.
             */
            @Override
            public final void setupInnerViewElements(View view) {
                if (view == null) {
                    return;
                }

                SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (image != null) {
                    if (TextUtils.isEmpty(imageUrl)) {
                        image.setVisibility(View.GONE);
                    } else {
                        // setOldController lets Fresco reuse the drawee's existing controller; any
                        // failure while parsing the URL or building the request is logged, so the
                        // title below is still set.
                        try {
                            image.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                    .setAutoPlayAnimations(false)
                                    .setOldController(image.getController())
                                    .build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);

                    if (ForumAccountFragment.this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Account card whose rows follow sign-in state: signed out with registrationEnabled "1" it
     * shows Sign in and Sign up; signed in with messaging and conversations enabled it shows
     * Messages, Conversations, Profile and Sign out, in that order.
     */
    public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            this.items = new ArrayList<>();
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                AccountItem it = new AccountItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.sign_in);
                it.type = "SIGNIN";
                it.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(it);
            }

            // Sign up additionally needs a loaded config; with a null config a signed-out user
            // sees only Sign in.
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                ForumAccountManager forumAccount = ForumAccountFragment.this.account;
                if (forumAccount.forumConfig != null && forumAccount.forumConfig.registrationEnabled != null
                        && forumAccount.forumConfig.registrationEnabled.equals("1")) {
                    AccountItem it = new AccountItem(this);
                    it.label = ForumAccountFragment.this.getString(R.string.sign_up);
                    it.type = "SIGNUP";
                    it.iconRes = R.drawable.ic_person_grey600_18dp;
                    this.items.add(it);
                }
            }

            // Messaging and conversation rows each depend on their own account flag, so a
            // signed-in user may see either, both or neither.
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isMessagingEnabled()) {
                AccountItem it = new AccountItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.messages);
                it.type = "MESSAGE";
                it.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(it);
            }

            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isConversationEnabled()) {
                AccountItem it = new AccountItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.conversations);
                it.type = "CONVERSATION";
                it.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(it);
            }

            // Profile and Sign out are added for every signed-in user, so a signed-in card always
            // has at least these two rows.
            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountItem it = new AccountItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.profile);
                it.type = "PROFILE";
                it.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.items.add(it);
            }

            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountItem it = new AccountItem(this);
                it.label = ForumAccountFragment.this.getString(R.string.sign_out);
                it.type = "SIGNOUT";
                it.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(it);
            }

            return this.items;
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(this.mContext);
            // The || short-circuits, so account.user is read only when isSignedIn returns true; an
            // empty user name also falls back to the generic title and leaves imageUrl unset,
            // which makes the header show the default avatar.
            if (!ForumAccountFragment.this.account.isSignedIn() || TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
                header.mTitle = ForumAccountFragment.this.getString(R.string.account);
            } else {
                header.mTitle = ForumAccountFragment.this.account.user.userName;
                header.imageUrl = ForumAccountFragment.this.account.user.avatarUrl;
            }

            return header;
        }

        @Override
        protected final void initCard() {
            this.a(false);
        }


        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row, View v) {
            TextView label = (TextView) v.findViewById(R.id.row_label);
            TextView value = (TextView) v.findViewById(R.id.row_value);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);

            AccountItem item = (AccountItem) row;

            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return v;
        }

        @Override
        public final int getChildLayoutId() {
            if (ForumAccountFragment.this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public final class AccountItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String type;

            public AccountItem(it.gmariotti.cardslib.library.internal.Card base) {
                super(base);

                // Open the screen or action that belongs to the tapped row
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row) {
                        // Each type string maps to one target activity, and every launch carries
                        // the module id so the target works on the same forum.
                        AccountItem accountItem = (AccountItem) row;

                        if (accountItem.type.equals("MESSAGE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        } else if (accountItem.type.equals("CONVERSATION")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        } else if (accountItem.type.equals("SETTINGS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        } else if (accountItem.type.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(intent);
                        } else if (accountItem.type.equals("PROFILE")) {
                            // Sign-in is checked again at tap time, so nothing opens if the
                            // account was signed out after this card was built; the user name and
                            // id go along so the profile screen knows whose profile to show.
                            if (ForumAccountFragment.this.account.isSignedIn()) {
                                Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                                intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                                ForumAccountFragment.this.getActivity().startActivity(intent);
                            }
                        } else if (accountItem.type.equals("SIGNIN")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            // Sign in and sign up are started for a result through the host
                            // activity, with different request codes for the two screens.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (accountItem.type.equals("SIGNUP")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (accountItem.type.equals("SIGNOUT")) {
                            // Sign-out is confirmed first; the No button has no listener, so it
                            // only dismisses the dialog and nothing is cleared.
                            new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The in-memory user is dropped first, then the stored token
                                    // and password are set to null, so a later load finds neither
                                    // a user nor stored credentials to restore.
                                    ForumAccountFragment.this.account.user = null;
                                    ForumAccountFragment.this.appContext.credentialStore.setToken(ForumAccountFragment.this.account, null);
                                    ForumAccountFragment.this.appContext.credentialStore.setPassword(ForumAccountFragment.this.account, null);

                                    // The cache-side sign-out runs in the background task, and the
                                    // cast below requires the host to be MainActivity, otherwise a
                                    // ClassCastException is thrown.
                                    new AccountRefreshTask().execute(new Void[0]);

                                    ((MainActivity) getActivity()).refreshAccountState();
                                }
                            }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        public final class AccountHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            public String imageUrl;

            /**
             * Unlike the forum header, an empty imageUrl here shows a bundled default avatar
             * chosen by theme instead of hiding the icon; a set URL is loaded from the network.
             * Any failure is logged and the title is still set.
             */
            @Override
            public final void setupInnerViewElements(View view) {
                if (view == null) {
                    return;
                }

                SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (image != null) {
                    try {
                        if (TextUtils.isEmpty(imageUrl)) {
                            if (ForumAccountFragment.this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
                                image.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(image.getController())
                                        .build());
                            } else {
                                image.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(image.getController())
                                        .build());
                            }
                        } else {
                            image.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                    .setAutoPlayAnimations(false)
                                    .setOldController(image.getController())
                                    .build());
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);

                    if (ForumAccountFragment.this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Runs loadData off the UI thread between showing and fading the progress bar, then rebuilds
     * both cards from the account's current state.
     */
    private final class CardLoadTask extends BackgroundTask {
        @Override
        protected final void onPostExecute(Object result) {
            // The fragment can be detached before the load finishes; without this check
            // getActivity and the card views used below would not belong to a live screen.
            if (!isAdded()) {
                return;
            }

            // The cards are built even when loadData returned false, from whatever config and user
            // the account holds; for example, a null config and a signed-out user give only Sign
            // in on the account card and only Statistics on the forum card.
            AccountCard card = new AccountCard(appContext);
            card.init();
            // The first load finds no card in the view and uses setCard; later loads swap the old
            // card out with replaceCard.
            if (accountCard.getCard() == null) {
                accountCard.setCard(card);
            } else {
                accountCard.replaceCard(card);
            }
            // Both card views were hidden in onActivityCreated and become visible only once a card
            // is attached.
            accountCard.setVisibility(View.VISIBLE);

            ForumInfoCard infoCard = new ForumInfoCard(appContext);
            infoCard.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(infoCard);
            } else {
                forumCard.replaceCard(infoCard);
            }
            forumCard.setVisibility(View.VISIBLE);
            // The menu's search item follows the config and user that this load brought.
            getActivity().supportInvalidateOptionsMenu();

            try {
                // The progress bar is looked up only when the fragment's view exists; any other
                // failure during the fade is logged rather than thrown.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                    progressBar.startAnimation(fadeOut);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            return loadData();
        }

        @Override
        protected final void onPreExecute() {
            // getView may be null here, and the resulting exception is logged, so the load still
            // proceeds without a visible progress bar.
            try {
                ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The forum config is requested only when the account has none, and the user only when
         * none is set, so a repeat load with both present does no fetching. Before loading the
         * user, stored credentials are copied into the cache unless it already holds some. Returns
         * false, after logging, if any step throws.
         */
        private Boolean loadData() {
            try {
                if (ForumAccountFragment.this.account.forumConfig == null) {
                    ForumAccountFragment.this.appContext.accountCache.loadForumConfig(moduleId);
                }

                if (ForumAccountFragment.this.account.user == null) {
                    if (!ForumAccountFragment.this.appContext.accountCache.hasCredentials()) {
                        String token = ForumAccountFragment.this.appContext.credentialStore.getToken(ForumAccountFragment.this.account);
                        String password = ForumAccountFragment.this.appContext.credentialStore.getPassword(ForumAccountFragment.this.account);
                        ForumAccountFragment.this.appContext.accountCache.setCredentials(token, password);
                    }
                    ForumAccountFragment.this.appContext.accountCache.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }
    }

    /**
     * Performs the cache-side sign-out after the sign-out dialog has cleared the user and stored
     * credentials.
     */
    private final class AccountRefreshTask extends BackgroundTask {
        private boolean signedOut;

        @Override
        protected final void onPostExecute(Object result) {
            try {
                if (!ForumAccountFragment.this.isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The cache's token and password are cleared only after signOut returns, so they are
            // still set while it runs.
            signedOut = ForumAccountFragment.this.appContext.accountCache.signOut(moduleId);
            AccountCache cache = ForumAccountFragment.this.appContext.accountCache;
            cache.token = null;
            cache.password = null;
            return null;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
        }
    }

    /**
     * setHasOptionsMenu makes the system call onCreateOptionsMenu for this fragment; the cast
     * requires the application object to be an ApplicationContext.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        this.appContext = ((ApplicationContext) getActivity().getApplicationContext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen layout is picked by theme, with anything but "DARK" choosing the light
        // layout.
        if (this.appContext.configManager.settings.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getLong returns 0 when the argument is missing, and that 0 is then used as the module id
        // for the account lookup and every launched activity.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.account = this.appContext.accountCache.getAccount(this.moduleId);

        // The card views are found through the activity's view hierarchy and stay hidden until
        // CardLoadTask attaches cards to them.
        this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        this.accountCard.setVisibility(View.GONE);

        this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);

        // The load starts as soon as the activity exists; a later refresh or result replaces this
        // task reference.
        this.loadTask = new CardLoadTask();
        this.loadTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);

            // Search is shown to signed-in users, or to guests when guest search is enabled, and
            // only when hosted by MainActivity; every other case hides the search item. Any
            // exception in this setup is logged and leaves the menu as inflated.
            if (this.account.isGuestSearchEnabled() || this.account.isSignedIn()) {
                // Associate searchable configuration with the SearchView
                if (getActivity() instanceof MainActivity) {
                    searchItem.setVisible(true);
                    searchView = (SearchView) searchItem.getActionView();
                    try {
                        searchView.setIconifiedByDefault(true);
                        searchView.setQueryHint(getString(R.string.search_hint));

                        // Get the searchable configuration of the hosting activity
                        SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
                        if (searchManager != null) {
                            ComponentName cn = getActivity().getComponentName();
                            SearchableInfo info = searchManager.getSearchableInfo(cn);
                            searchView.setSearchableInfo(info);
                        }

                        searchView.setOnQueryTextListener(this);
                        searchView.setOnCloseListener(this);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    // Icons are chosen to contrast with the configured action bar colour: a white
                    // contrast colour gives white icons, anything else gives black; an unparsable
                    // colour string throws and is caught by the outer handler.
                    if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.configManager.settings.ActionBarBgColor)) == Color.WHITE) {
                        refresh.setIcon(R.drawable.ic_refresh_white_24dp);
                        searchItem.setIcon(R.drawable.ic_search_white_24dp);
                    } else {
                        refresh.setIcon(R.drawable.ic_refresh_black_24dp);
                        searchItem.setIcon(R.drawable.ic_search_black_24dp);
                    }
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh while the current load is still running is ignored, so two loads never
                // rebuild the cards at the same time.
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new CardLoadTask();
                    loadTask.execute(new Void[0]);
                }
                break;
            default:
                break;
        }
        // The item is passed on to the superclass whether or not it was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code triggers a reload; results carrying any other code change nothing
        // on this screen.
        if (requestCode == 111) {
            loadTask = new CardLoadTask();
            loadTask.execute(new Void[0]);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the SearchView's own close behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Open the search results screen
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.getActivity().startActivity(intent);

        // Collapsing afterwards means the search field is closed when the user comes back from the
        // results.
        searchItem.collapseActionView();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets the SearchView handle typing itself; nothing is done per keystroke.
        return false;
    }
}
