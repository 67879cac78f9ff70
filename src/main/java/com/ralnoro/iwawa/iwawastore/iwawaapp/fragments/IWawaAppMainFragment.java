/*
 * Shows a filterable grid of apps for children that is loaded from a remote store API, and lets
 * the user open or get each app. onCreate records which launchable packages are installed, and
 * onViewCreated builds the grid, the retry button and two spinners before starting the load.
 * downloadAgeSteps fetches the list of age steps, then downloadAgeStepApps fetches each step's app
 * list and merges it into mAppInfoList. refreshAppList and getAppList then filter that list by the
 * chosen age and category and hand the result to the adapter. mAgeStepMap must be filled before
 * any app is filtered or bound, because both look up each app's age id in it.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dd.processbutton.iml.SubmitProcessButton;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.analytics.AnalyticsHelper;
import com.ralnoro.iwawa.iwawastore.iwawaapp.app.AgeRange;
import com.ralnoro.iwawa.iwawastore.iwawaapp.app.AgeStep;
import com.ralnoro.iwawa.iwawastore.iwawaapp.app.AppInfo;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppUninstalledEvent;
import com.ralnoro.iwawa.iwawastore.utils.Utils;
import com.ralnoro.iwawa.iwawastore.widget.GridSpacingItemDecoration;
import com.ralnoro.utils.NetworkUtils;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class IWawaAppMainFragment extends BaseFragment {
    /**
     * Root of the store API; only the age-step list is read from here, because each age step
     * carries its own apps URL.
     */
    private static final String IWAWAAPP_BASE_API_URL = "http://api.kidstore.example/appstore/v0/";
    private static final String AGE_STEPS_API_URL = IWAWAAPP_BASE_API_URL + "ages";

    private LayoutInflater mLayoutInflater;

    private RecyclerView mRecyclerView;
    private View mProgressContainer;
    private View mContentContainer;
    private TextView mTxtProgress;

    private View mMessageContainer;
    private ImageView mIvMessageGraphic;
    private TextView mTxtMessage;
    private TextView mTxtSubMessage;
    private Button mBtnMessageAction;

    private AppGridAdapter mAdapter;
    private int mColumnNum;
    private GridSpacingItemDecoration mItemDecoration;

    /**
     * Package names of installed apps that have a launcher activity; binding and the button click
     * both consult it to choose between opening and getting an app.
     */
    private HashSet<String> mInstalledApps;

    /**
     * Age steps as parsed from the server; a non-empty list means the age request need not be
     * repeated on retry.
     */
    protected List<AgeStep> mAgeStepList;
    /**
     * Age steps keyed by id, used to turn an app's age id into its age range.
     */
    protected HashMap<String, AgeStep> mAgeStepMap;
    /**
     * Ids of age steps whose app list has already been parsed, so a retry fetches only the missing
     * ones.
     */
    protected List<String> mAgeStepDownloadedList;
    /**
     * Count of failed app-list requests in the current pass; an error is shown only once it
     * reaches the number of age steps.
     */
    private int mAgeStepDownloadFailedNum;
    /**
     * All apps from every loaded age step, merged and sorted by display name once more than one
     * list has arrived.
     */
    protected List<AppInfo> mAppInfoList;

    /**
     * Filter values read from resources; index i matches spinner position i.
     */
    private int[] mAgeFilterArray;
    private String[] mCategoryFilterArray;
    private Map<String, String> mCategoryNameMap;

    /**
     * The selected age, where -1 means all ages.
     */
    private int mAgeFilter;
    /**
     * A Spinner reports a selection for its initial item after layout, so this flag swallows that
     * first call and only real user choices trigger a refresh.
     */
    private boolean mAgeFilterFirstTrigger = true;

    private String mCategoryFilter;
    private boolean mCategoryFilterFirstTrigger = true;

    /**
     * Starts undefined so that the first orientation reported to onConfigurationChanged always
     * recomputes the columns.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Collected before any view exists so that the first binding can already label buttons as
        // open or get.
        getInstalledApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        return inflater.inflate(R.layout.fragment_progress_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The column count comes from resources and can differ per configuration, so
        // onConfigurationChanged reads it again.
        mColumnNum = getResources().getInteger(R.integer.games_grid_view_columns);

        mProgressContainer = view.findViewById(R.id.progress_container);
        mTxtProgress = (TextView) view.findViewById(R.id.progress_text);
        ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // Tints the indeterminate progress drawable by multiplying it with a fixed color.
        progressBar.getIndeterminateDrawable().setColorFilter(0x7f857570, PorterDuff.Mode.MULTIPLY);
        mContentContainer = view.findViewById(R.id.content_container);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mItemDecoration = new GridSpacingItemDecoration(mColumnNum,
                getResources().getDimensionPixelSize(R.dimen.game_grid_horizontal_spacing),
                getResources().getDimensionPixelSize(R.dimen.game_grid_vertical_spacing));
        mRecyclerView.addItemDecoration(mItemDecoration);
        // The SuperSLIM layout manager takes its grid layout and column count from each item's
        // layout params, which onBindViewHolder sets.
        mRecyclerView.setLayoutManager(new LayoutManager(mParentActivity));
        mRecyclerView.setHasFixedSize(true);
        // With no item animator, the frequent notifyDataSetChanged calls redraw without change
        // animations.
        mRecyclerView.setItemAnimator(null);
        mAdapter = new AppGridAdapter();
        // getItemId returns the position, so ids are stable only as long as the list at each
        // position is unchanged.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        mMessageContainer = view.findViewById(R.id.message_container);
        mIvMessageGraphic = (ImageView) view.findViewById(R.id.iv_graphic);
        mTxtMessage = (TextView) view.findViewById(R.id.txt_message);
        mTxtSubMessage = (TextView) view.findViewById(R.id.txt_submessage);
        mBtnMessageAction = (Button) view.findViewById(R.id.btn_message_action);
        mBtnMessageAction.setText(R.string.retry);
        // Retry repeats the whole load. downloadAgeSteps skips the age request if steps are
        // already loaded and fetches only the age steps not yet downloaded.
        mBtnMessageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnect(mParentActivity.getApplicationContext())) {
                    downloadAgeSteps();
                } else {
                    showError(R.string.no_network_error);
                }
            }
        });

        mAgeFilterArray = getResources().getIntArray(R.array.age_filter_values);
        mCategoryFilterArray = getResources().getStringArray(R.array.category_filter_values);
        // The defaults are the first entries, which match the position each spinner shows at
        // first, so the swallowed first callback loses nothing.
        mAgeFilter = mAgeFilterArray[0];
        mCategoryFilter = mCategoryFilterArray[0];

        // Both spinners live in the parent activity's layout, not in this fragment's view.
        Spinner ageSpinner = (Spinner) mParentActivity.findViewById(R.id.spinner_age);
        String[] ageSpinnerNames = new String[mAgeFilterArray.length];
        for (int i = 0; i < mAgeFilterArray.length; i++) {
            // The -1 value is shown as the all-ages label; every other value is formatted into the
            // suitable-age text, for example 5 becomes that string with 5 filled in.
            if (mAgeFilterArray[i] == -1) {
                ageSpinnerNames[i] = getString(R.string.all_ages);
            } else {
                ageSpinnerNames[i] = getString(R.string.suitable_age, mAgeFilterArray[i]);
            }
        }
        populateSpinner(ageSpinner, ageSpinnerNames);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback is the initial-layout selection and is ignored.
                if (mAgeFilterFirstTrigger) {
                    mAgeFilterFirstTrigger = false;
                } else {
                    mAgeFilter = mAgeFilterArray[position];
                    // Without loaded apps only the filter value is stored; it takes effect when a
                    // download finishes and calls refreshAppList.
                    if (mAppInfoList != null && mAppInfoList.size() != 0) {
                        refreshAppList();

                        HashMap<String, String> params = new HashMap<String, String>();
                        // The selected position is logged as a string parameter.
                        params.put(AnalyticsHelper.PARAM_ITEM, "" + position);
                        AnalyticsHelper.logEvent(mParentActivity, AnalyticsHelper.EVENT_SELECT_STORE_ANDROID_AGE, params);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        Spinner categorySpinner = (Spinner) mParentActivity.findViewById(R.id.spinner_category);
        String[] categorySpinnerNames = getResources().getStringArray(R.array.category_filter_names);
        // Maps each category value to its display name by index, so the names and values arrays
        // must have the same length and order; view holders use it for the category label.
        mCategoryNameMap = new HashMap<>();
        for (int i = 0; i < mCategoryFilterArray.length; i++) {
            mCategoryNameMap.put(mCategoryFilterArray[i], categorySpinnerNames[i]);
        }
        populateSpinner(categorySpinner, categorySpinnerNames);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mCategoryFilterFirstTrigger) {
                    mCategoryFilterFirstTrigger = false;
                } else {
                    mCategoryFilter = mCategoryFilterArray[position];
                    if (mAppInfoList != null && mAppInfoList.size() != 0) {
                        refreshAppList();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(AnalyticsHelper.PARAM_ITEM, "" + position);
                        AnalyticsHelper.logEvent(mParentActivity, AnalyticsHelper.EVENT_SELECT_STORE_ANDROID_CATEGORY, params);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first load, which shows the no-network message instead when there is no connection.
        if (NetworkUtils.isConnect(mParentActivity.getApplicationContext())) {
            downloadAgeSteps();
        } else {
            showError(R.string.no_network_error);
        }

    }

    /**
     * Fills a spinner with the given names using the platform's simple item and dropdown layouts.
     */
    private void populateSpinner(Spinner spinner, String[] names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mParentActivity, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only when the orientation really changes. It updates the column count and the
        // spacing decoration, then rebinds every item so each one's GridSLM params pick up the new
        // count.
        if (mLastOrientation != newConfig.orientation) {
            mColumnNum = getResources().getInteger(R.integer.games_grid_view_columns);
            mItemDecoration.setSpanCount(mColumnNum);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            mLastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void dataChanged() {
        // Rebinding makes every visible button re-check mInstalledApps.
        super.dataChanged();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the package only if it is new and rebinds, so its button switches from get to open.
     */
    public void onEventMainThread(AppInstalledEvent event) {
        LogUtil.d("AppInstalledEvent");
        if (!mInstalledApps.contains(event.packageName)) {
            mInstalledApps.add(event.packageName);
            dataChanged();
        }
    }

    /**
     * Removes the package only if it was present and rebinds, so its button switches back to get.
     */
    public void onEventMainThread(AppUninstalledEvent event) {
        LogUtil.d("AppUninstalledEvent");
        if (mInstalledApps.contains(event.packageName)) {
            mInstalledApps.remove(event.packageName);
            dataChanged();
        }
    }

    /**
     * Queries activities that handle MAIN with the LAUNCHER category, so packages without a
     * launcher entry never count as installed; duplicates from several activities in one package
     * collapse in the set.
     */
    private void getInstalledApps() {
        mInstalledApps = new LinkedHashSet<>();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> appInfos = mParentActivity.getPackageManager().queryIntentActivities(i, 0);
        for (ResolveInfo ri : appInfos) {
            mInstalledApps.add(ri.activityInfo.packageName);
        }
    }

    /**
     * There are two branches. With no age steps loaded, it shows progress and fetches them, and
     * the app lists follow from onFinished. With age steps loaded, it skips that request and
     * fetches only the missing app lists.
     */
    private void downloadAgeSteps() {
        if (mAgeStepList == null || mAgeStepList.size() <= 0) {
            mContentContainer.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams(AGE_STEPS_API_URL);
            Locale locale = Locale.getDefault();
            // Sends the locale as language-country, for example "en-US".
            params.addQueryStringParameter("lang", locale.getLanguage() + "-" + locale.getCountry());
            // set cache 10 minutes
            params.setCacheMaxAge(10 * 60 * 1000L);
            // Cached and network bodies both land in result, and onSuccess replaces it only with a
            // non-null body. Parsing waits for onFinished, so it runs once with the last value
            // received.
            x.http().get(params, new Callback.CacheCallback<String>() {
                private String result = null;
                private boolean hasError = false;

                @Override
                public boolean onCache(String result) {
                    this.result = result;
                    return true;
                }

                @Override
                public void onSuccess(String result) {
                    if (result != null) {
                        this.result = result;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Marks the request as failed so that onFinished skips parsing.
                    hasError = true;
                    if (ex instanceof HttpException) {
                        HttpException httpEx = (HttpException) ex;
                        int responseCode = httpEx.getCode();
                        String responseMsg = httpEx.getMessage();
                        LogUtil.d("responseCode: " + responseCode + ", responseMsg: " + responseMsg);
                        // A 408 response code or a message containing "timed out" gets the timeout
                        // message; every other failure gets the generic one.
                        if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseMsg.contains("timed out")) {
                            showError(R.string.connection_time_out_error);
                            return;
                        }
                    }
                    showError(R.string.failed_to_get_info);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // Parses only when the request did not fail and some body was received.
                    if (!hasError && result != null) {
                        try {
                            mAgeStepList = JSON.parseArray(result, AgeStep.class);
                            if (mAgeStepList != null && mAgeStepList.size() > 0) {
                                // A fresh age list resets the downloaded-id list and rebuilds the
                                // map before any app list is requested, because getAppList and the
                                // view holder look ages up in this map.
                                mAgeStepDownloadedList = new ArrayList<>();
                                mAgeStepMap = new HashMap<>();
                                for (AgeStep age : mAgeStepList) {
                                    mAgeStepMap.put(age.getId(), age);
                                }
                                downloadAgeStepApps();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached when the body parses to null or to an empty list, or when
                        // parsing throws.
                        showError(R.string.failed_to_get_info);
                    }
                }
            });
        } else {
            // When some apps are already present, the current filtered list is shown at once while
            // the missing age steps are fetched; otherwise the progress view stays up.
            if (mAppInfoList != null && mAgeStepList.size() > 0) {
                refreshAppList();
            } else {
                mContentContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            downloadAgeStepApps();
        }
    }

    /**
     * Sends one request per age step that is not yet in mAgeStepDownloadedList. The requests run
     * in parallel, and each result is merged as it finishes.
     */
    private void downloadAgeStepApps() {
        if (mAgeStepList == null || mAgeStepList.size() == 0)
            return;

        // Reset on each pass and compared with the full step count. For example, with 3 steps and
        // 2 failures the grid still shows the apps from the one success, and only 3 failures show
        // an error.
        mAgeStepDownloadFailedNum = 0;
        for (final AgeStep age : mAgeStepList) {
            // already downloaded
            if (mAgeStepDownloadedList.contains(age.getId()))
                continue;

            // Each age step supplies its own URL for its app list.
            RequestParams params = new RequestParams(age.getAppsUrl());
            // set cache 10 minutes
            params.setCacheMaxAge(10 * 60 * 1000L);
            x.http().get(params, new Callback.CacheCallback<String>() {
                private String result = null;
                private boolean hasError = false;

                @Override
                public boolean onCache(String result) {
                    this.result = result;
                    return true;
                }

                @Override
                public void onSuccess(String result) {
                    if (result != null) {
                        this.result = result;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    hasError = true;

                    // Only the failure that brings the count up to the number of steps shows an
                    // error, so partial failures stay silent.
                    mAgeStepDownloadFailedNum++;
                    if (mAgeStepDownloadFailedNum >= mAgeStepList.size()) {
                        if (ex instanceof HttpException) {
                            HttpException httpEx = (HttpException) ex;
                            int responseCode = httpEx.getCode();
                            String responseMsg = httpEx.getMessage();
                            LogUtil.d("responseCode: " + responseCode + ", responseMsg: " + responseMsg);

                            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseMsg.contains("timed out")) {
                                showError(R.string.connection_time_out_error);
                                return;
                            }
                        }
                        showError(R.string.failed_to_get_info);
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // As with the age list, parsing happens once in onFinished, using the last
                    // body received.
                    if (!hasError && result != null) {
                        try {
                            List<AppInfo> appList = JSON.parseArray(result, AppInfo.class);
                            // The step is recorded as downloaded as soon as it parses, even when
                            // its list is empty, so a retry will not request it again.
                            mAgeStepDownloadedList.add(age.getId());
                            if (appList != null && appList.size() > 0) {
                                // The first non-empty list is adopted as it is; later lists are
                                // appended and the whole list is sorted with
                                // AppInfo.DisplayNameComparator.
                                if (mAppInfoList == null) {
                                    mAppInfoList = appList;
                                } else {
                                    mAppInfoList.addAll(appList);
                                    Collections.sort(mAppInfoList, new AppInfo.DisplayNameComparator());
                                }
                                // Refreshing after every step fills the grid gradually as
                                // responses arrive.
                                refreshAppList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A body that fails to parse counts toward the same failure total as a
                            // failed request.
                            mAgeStepDownloadFailedNum++;
                            if (mAgeStepDownloadFailedNum >= mAgeStepList.size()) {
                                showError(R.string.failed_to_get_info);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the grid and shows a message with the retry button. The no-network message gets its
     * own graphic and a check-network hint; every other message gets the reminder graphic and a
     * try-later hint. It also ends the progress view.
     */
    private void showError(int id) {
        mRecyclerView.setVisibility(View.GONE);

        mTxtMessage.setText(id);
        if (id == R.string.no_network_error) {
            mIvMessageGraphic.setImageResource(R.drawable.ic_wuwangluo);
            mTxtSubMessage.setText(R.string.check_network);
        } else {
            mIvMessageGraphic.setImageResource(R.drawable.ic_tixing);
            mTxtSubMessage.setText(R.string.try_again_later);
        }
        mTxtSubMessage.setVisibility(View.VISIBLE);
        mBtnMessageAction.setVisibility(View.VISIBLE);
        mMessageContainer.setVisibility(View.VISIBLE);

        mProgressContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the filtered list and replaces the adapter's list. An empty result shows the
     * no-game message without a retry button; otherwise the grid is shown and the message hidden.
     */
    private void refreshAppList() {
        List<AppInfo> appList = getAppList();
        if (mAdapter != null) {
            mAdapter.setAppList(appList);
            mAdapter.notifyDataSetChanged();
        }

        if (appList.size() == 0) {
            mIvMessageGraphic.setImageResource(R.drawable.ic_tixing);
            mTxtMessage.setText(R.string.no_game_found);
            mTxtSubMessage.setVisibility(View.GONE);
            mBtnMessageAction.setVisibility(View.GONE);

            mMessageContainer.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);

            mMessageContainer.setVisibility(View.GONE);
        }

        mProgressContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new list, leaving mAppInfoList untouched. An app passes if the age filter is -1 or
     * lies within its age step's range, inclusive at both ends, and if the category filter is
     * "all" or equals its category. For example, filter 5 matches the range 3 to 6 but not 6 to 8.
     */
    private List<AppInfo> getAppList() {
        List<AppInfo> appInfoList = new ArrayList<>();
        if (mAppInfoList != null && mAppInfoList.size() > 0) {
            for (AppInfo appInfo : mAppInfoList) {
                // Every app's age id must be a key in mAgeStepMap for this lookup to return a
                // step.
                AgeRange ageRange = mAgeStepMap.get(appInfo.getAge()).getAgeRange();
                if ((mAgeFilter == -1 || (mAgeFilter >= ageRange.getStartAge() && mAgeFilter <= ageRange.getEndAge()))
                        && (mCategoryFilter.equals("all") || mCategoryFilter.equals(appInfo.getCategory()))) {
                    appInfoList.add(appInfo);
                }
            }
        }
        return appInfoList;
    }

    /**
     * Holds the currently filtered list, which setAppList replaces as a whole.
     */
    private class AppGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AppInfo> mAppList;

        public AppGridAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.app_item_green, parent, false);
            return new AppItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof AppItemViewHolder) {
                final AppInfo appInfo = mAppList.get(position);
                ((AppItemViewHolder) viewHolder).update(appInfo);
            }

            View v = viewHolder.itemView;
            LayoutManager.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            // Use common number of columns
            ((GridSLM.LayoutParams) lp).setNumColumns(mColumnNum);
            lp.setFirstPosition(0);
            v.setLayoutParams(lp);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the stable id.
            return position;
        }

        @Override
        public int getItemCount() {
            // Reports no items until setAppList has supplied a non-empty list.
            if (mAppList == null || mAppList.size() == 0) {
                return 0;
            }

            return mAppList.size();
        }

        /**
         * Keeps the reference as given; the caller must call notifyDataSetChanged afterwards.
         */
        public void setAppList(List<AppInfo> appList) {
            mAppList = appList;
        }
    }

    /**
     * Caches the item views and remembers the bound app, which the button's click listener reads.
     */
    private class AppItemViewHolder extends RecyclerView.ViewHolder {
        private AppInfo appInfo;

        private ImageView mIvIcon;
        private TextView mTxtName;
        private TextView mTxtAge;
        private TextView mTxtCategory;
        private SubmitProcessButton mDownloadButton;

        public AppItemViewHolder(View itemView) {
            super(itemView);

            setupView(itemView);
        }

        /**
         * Stores the app first so that a later click acts on the app bound most recently, even
         * after recycling.
         */
        public void update(AppInfo appInfo) {
            this.appInfo = appInfo;

            // update icon
            x.image().bind(mIvIcon, appInfo.getIconUrl(), mImageOptions);

            // Falls back to the package name when the app has no name.
            String appName = appInfo.getName();
            if (!TextUtils.isEmpty(appName)) {
                mTxtName.setText(appName);
            } else {
                mTxtName.setText(appInfo.getPackageName());
            }

            // The label comes from mCategoryNameMap, with a fixed text when the category is empty
            // or has no known name.
            if (!TextUtils.isEmpty(appInfo.getCategory()) && mCategoryNameMap.containsKey(appInfo.getCategory())) {
                mTxtCategory.setText(mCategoryNameMap.get(appInfo.getCategory()));
            } else {
                mTxtCategory.setText("Unknow");
            }

            // Shows the start and end of the app's age range from its age step.
            AgeRange ageRange = mAgeStepMap.get(appInfo.getAge()).getAgeRange();
            mTxtAge.setText(getString(R.string.suitable_age_range,
                    ageRange.getStartAge(), ageRange.getEndAge()));

            // The button label shows open for a package in mInstalledApps and get otherwise.
            if (mInstalledApps.contains(appInfo.getPackageName())) {
                mDownloadButton.setText(R.string.open);
            } else {
                mDownloadButton.setText(R.string.get);
            }
        }

        /**
         * Looks up the item views once per holder and attaches one click listener, which reads the
         * holder's current app when clicked.
         */
        private void setupView(View itemView) {
            mIvIcon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_app_name);
            mTxtAge = (TextView) itemView.findViewById(R.id.txt_age);
            mTxtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            mDownloadButton = (SubmitProcessButton) itemView.findViewById(R.id.download_button);
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Installed apps are opened through their launch intent in a new task.
                    if (mInstalledApps.contains(appInfo.getPackageName())) {
                        PackageManager pm = mParentActivity.getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(appInfo.getPackageName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        // Formats the locale as language_country, for example "zh_CN", to choose a
                        // store and for the web fallback.
                        String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                        try {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                            String defaultStore = null;
                            // For zh_CN the store package comes from Utils.findZhOptimalStore;
                            // elsewhere the Play Store package is used if installed. With no
                            // package set, any handler of the market URI may open it.
                            if (lang.equals("zh_CN")) {
                                defaultStore = Utils.findZhOptimalStore(mParentActivity);
                            } else if (Utils.isAppInstalled(mParentActivity, "com.android.vending")) {
                                defaultStore = "com.android.vending";
                            }
                            if (defaultStore != null) {
                                goToMarket.setPackage(defaultStore);
                            }
                            goToMarket.setData(Uri.parse("market://details?id=" + appInfo.getPackageName()));
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(goToMarket);
                        } catch (Exception ex) {
                            // If launching the market intent throws, the Play Store web page is
                            // opened instead, with the locale in its hr parameter.
                            try {
                                String url = "http://play.google.com/store/apps/details?id=" + appInfo.getPackageName() + "&hr=" + lang;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        }
    }

}
