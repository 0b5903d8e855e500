/*
 * Loads one forum account's statistics and shows them as a list card, or as an empty view when
 * nothing comes back. onCreate stores the application context, which every later callback reads,
 * and onActivityCreated reads the account id and starts the first load. Refresh and a matching
 * activity result restart that load. StatisticsLoadTask fetches a ServiceResult and turns each
 * non-null count into a StatisticRow. StatisticsCardAdapter then builds the card's header and rows
 * from those StatisticRow objects, and the progress bar fades out when the load completes.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticRow;
import com.wellaren.data.forum.ForumAccountManager;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.remote.api.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nigerian.gospel.music.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsFragment extends Fragment {
    /**
     * Account taken from the cache by moduleId; fetchStatistics checks its forumConfig before
     * asking for statistics.
     */
    private ForumAccountManager module;
    protected long moduleId;
    private CardViewNative statisticsCard;
    private TextView emptyView;
    protected ApplicationContext context;

    /**
     * Most recently started load; the refresh item checks its status so it does not start a second
     * load while one is pending or running.
     */
    private StatisticsLoadTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the exact string "DARK" picks the dark layout; any other value, including another
        // letter case, falls back to light.
        if (context.configManager.settings.PrimaryBgColor.equals("DARK")) {
        	return inflater.inflate(R.layout.forum_statistics_dark,null);
        } else {
        	return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong yields 0 when the key is absent, so a missing argument looks up account
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        module = context.accountCache.getAccount(moduleId);

        // Views are found through the activity rather than the fragment view, and both start
        // hidden until a finished load decides which one to show.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // A load starts on every call here, whatever loadTask held before.
        loadTask = new StatisticsLoadTask();
        loadTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // The refresh icon colour is chosen to contrast with the action bar colour; if
            // parseColor rejects the setting, the exception is logged and the icon from the menu
            // resource stays.
            int contrastColor = ColorUtils.getContrastColor(Color.parseColor(context.configManager.settings.ActionBarBgColor));
            if (contrastColor == Color.WHITE)
                menuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            else
                menuItem.setIcon(R.drawable.ic_refresh_black_24dp);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Only start a new load when none is pending or running
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new StatisticsLoadTask();
                    loadTask.execute(new Void[0]);
                }
                break;
        }
        // The refresh case falls through to the superclass, so its return value is passed back
        // unchanged.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 reloads at once and replaces loadTask even while a load is still
        // running, unlike the refresh item.
        if (requestCode == 111) {
            loadTask = new StatisticsLoadTask();
            loadTask.execute(new Void[0]);
        }

    }

    /**
     * doInBackground returns the fetch result as a plain Object, and onPostExecute casts it back
     * to the statistics ServiceResult.
     */
    private final class StatisticsLoadTask extends BackgroundTask {

        @Override
        protected final Object doInBackground() {
            return fetchStatistics();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A null result from a failed fetch passes this cast and is handled by the failure
            // branch below.
            ServiceResult<ForumStatistics> result = (ServiceResult<ForumStatistics>) obj;

            // Views and getString need an attached fragment; when it is detached nothing is
            // updated, including the progress bar.
            if (isAdded()) {
                if (result != null && result.success && result.data != null) {
                    // The default DecimalFormat follows the device locale, so 1234567 becomes
                    // "1,234,567" where commas group digits.
                    DecimalFormat formatter = new DecimalFormat();
                    List<StatisticRow> rows = new ArrayList<StatisticRow>();

                    // Each count is added only when present, so rows keep the fixed order threads,
                    // posts, members, active, online, guests, and missing ones leave no gap.
                    if (result.data.totalThreads != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.total_threads);
                        row.value = formatter.format(result.data.totalThreads);

                        rows.add(row);
                    }

                    if (result.data.totalPosts != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.total_posts);
                        row.value = formatter.format(result.data.totalPosts);

                        rows.add(row);
                    }

                    if (result.data.totalMembers != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.total_members);
                        row.value = formatter.format(result.data.totalMembers);

                        rows.add(row);
                    }

                    if (result.data.activeMembers != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.active_members);
                        row.value = formatter.format(result.data.activeMembers);

                        rows.add(row);
                    }

                    if (result.data.totalOnline != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.total_online);
                        row.value = formatter.format(result.data.totalOnline);

                        rows.add(row);
                    }

                    if (result.data.guestOnline != null) {
                        StatisticRow row = new StatisticRow();
                        row.label = getString(R.string.guest_online);
                        row.value = formatter.format(result.data.guestOnline);

                        rows.add(row);
                    }


                    // A successful result whose six counts are all null still shows the empty
                    // view.
                    if (rows.size() > 0) {
                        StatisticsCardAdapter adapter = new StatisticsCardAdapter(context);
                        adapter.statistics = rows;
                        adapter.init();

                        // The first load attaches the card; later reloads swap in a freshly built
                        // adapter.
                        if (statisticsCard.getCard() == null) {
                            statisticsCard.setCard(adapter);
                        } else {
                            statisticsCard.replaceCard(adapter);
                        }

                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Failure covers a null result, success false, or null data; a toast is shown
                    // only when the server supplied a non-empty message.
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    if (result != null && result.message != null && result.message.length() > 0) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }

                // The fade runs only when the fragment view exists, and ProgressHideListener hides
                // the bar once the fade ends.
                try {
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOutAnim.setAnimationListener(new ProgressHideListener(progressBar));
                        progressBar.startAnimation(fadeOutAnim);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Loads the forum config first when the account has none, then the statistics. Any
         * exception is logged and turned into null, which onPostExecute shows as the empty view
         * with no toast.
         */
        private ServiceResult<ForumStatistics> fetchStatistics() {
            ServiceResult<ForumStatistics> result = null;
            try {
                if (module.forumConfig == null) {
                    context.accountCache.loadForumConfig(moduleId);
                }

                result = context.accountCache.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return result;
        }

    }

    /**
     * A view animation leaves visibility unchanged, so without setting GONE at the end the faded
     * bar would show again.
     */
    final class ProgressHideListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * statistics must be assigned before the card builds its rows, because initChildren() reads it without a
     * null check.
     */
    public final class StatisticsCardAdapter
            extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        List<StatisticRow> statistics;
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;

        public StatisticsCardAdapter(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            StatisticsHeaderCard cardInfoHeader = new StatisticsHeaderCard(mContext);
            // Title from a string resource, shown by StatisticsHeaderCard in
            // setupInnerViewElements.
            cardInfoHeader.mTitle = StatisticsFragment.this.getString(R.string.statistics);

            return cardInfoHeader;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            // The list is rebuilt from statistics on each call, and every row gets the same list
            // icon.
            rows = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
            for (int i =0 ; i < statistics.size() ;i++)
            {
                StatisticsRowCard row = new StatisticsRowCard(this);
                row.label = statistics.get(i).label;
                row.value = statistics.get(i).value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;

                rows.add(row);
            }

            return rows;
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject row, View view) {
            TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView rowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            StatisticsRowCard item = (StatisticsRowCard) row;
            rowLabel.setText(item.label);

            // Values over 20 characters are shortened: a 21-character value keeps its first 19
            // characters plus "...", so 22 characters are shown, while a 20-character value is
            // shown whole.
            if (item.value.length() > 20)
                rowValue.setText(item.value.substring(0, 19) + "...");
            else
                rowValue.setText(item.value);

            icon.setImageResource(item.iconRes);
            // A fixed, partly transparent tint is applied to every row icon, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public final int getChildLayoutId() {
            int layout = 0;
            // Same "DARK" test as the fragment layout, so rows match the page theme.
            if (StatisticsFragment.this.context.configManager.settings.PrimaryBgColor.equals("DARK")) {
                layout = R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                layout = R.layout.forum_statistics_cardwithlist_item_light;
            }

            return layout;
        }

        public final class StatisticsRowCard
                extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowCard(it.gmariotti.cardslib.library.internal.Card card) {
                super(card);
                // Tapping a row toasts the full value, which shows the text that setupChildView
                // may have cut short.
                setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject clickedRow) {
                        StatisticsRowCard item = (StatisticsRowCard) clickedRow;
                        Toast.makeText(StatisticsFragment.this.context, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        public final class StatisticsHeaderCard
                extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // Both header views are optional; a layout missing either one just skips that
                // part.
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

                    if (headerIcon != null) {
                        // With no icon URL the icon is hidden rather than left empty.
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it; a bad URL or
                                // build error is logged and the icon is left as it was.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView titleTextView = (TextView) view.findViewById(R.id.card_header_title);

                    if (titleTextView != null) {
                        titleTextView.setText(mTitle);

                        // Title colour follows the same theme test, read from the app resources.
                        if (StatisticsFragment.this.context.configManager.settings.PrimaryBgColor.equals("DARK")) {
                            titleTextView.setTextColor(StatisticsFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView.setTextColor(StatisticsFragment.this.context.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }
            }

        }


    }

}
