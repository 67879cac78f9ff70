/*
 * Shows a filterable grid of games from a remote catalog, with a download, pause, resume, update
 * or open button on each item. onViewCreated sets up the grid and the two filter spinners, which
 * live in the parent activity. It then calls downloadGameList, which reuses sDownloadInfoList when
 * it is present and otherwise makes an xUtils GET request whose callback posts EventBus success or
 * failure events. The onEventMainThread handlers react to those events by refreshing the list or
 * showing an error. refreshGameList filters the shared list by age and category in getGameList and
 * gives the result to GameGridAdapter. The adapter binds each GameItemViewHolder with the
 * installed GameInfo and any DownloadTask for that package, and the holder's refresh and click
 * listener both work from that same state.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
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
import android.widget.Toast;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.BuildConfig;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.analytics.AnalyticsHelper;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.BaseDownloadViewHolder;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadCallback;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.DownloadInfoLoadCompletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.DownloadInfoLoadFailedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.widget.GridSpacingItemDecoration;
import com.ralnoro.utils.NetworkUtils;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Fragment to manage the app lists
 */
public class IWawaGameMainFragment extends BaseFragment {
    /**
     * Endpoint fetched by downloadGameList; the lang, platform and versionCode query parameters
     * are added to each request rather than kept here.
     */
    private static final String GAME_LIST_URL = "https://api.gamecatalog.example/v0/games";

    private LayoutInflater mLayoutInflater;
    private RecyclerView mRecyclerView;
    private GameGridAdapter mAdapter;
    private View mMessageContainer;
    private ImageView mIvMessageGraphic;
    private TextView mTxtMessage;
    private TextView mTxtSubMessage;
    private Button mBtnMessageAction;
    /**
     * Read from resources so it can differ by orientation; onConfigurationChanged re-reads it, and
     * onBindViewHolder applies it to every item's GridSLM layout params.
     */
    private int mColumnNum;

    private GridSpacingItemDecoration mItemDecoration;

    private View mProgressContainer;
    private TextView mTxtProgress;
    private View mContentContainer;

    /**
     * Selected age value from mAgeFilterArray; -1 turns age filtering off in getGameList.
     */
    private int mAgeFilter;
    /**
     * Selected category key from mCategoryFilterArray; the key "all" turns category filtering off
     * in getGameList.
     */
    private String mCategoryFilter;
    private int[] mAgeFilterArray;
    private String[] mCategoryFilterArray;

    /**
     * Each flag is cleared by the first callback of its spinner listener, so only later selections
     * change the filter.
     */
    private boolean mAgeFilterFirstTrigger = true;
    private boolean mCategoryFilterFirstTrigger = true;

    /**
     * Maps category keys to display names, built from the two parallel resource arrays; holders
     * use it to label each game's category.
     */
    private Map<String, String> mCategoryNameMap;

    /**
     * Starts undefined so the first onConfigurationChanged always re-reads the column count.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for GameGridAdapter.onCreateViewHolder, which inflates item views with it.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_progress_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mColumnNum = getResources().getInteger(R.integer.games_grid_view_columns);

        mProgressContainer = view.findViewById(R.id.progress_container);
        mTxtProgress = (TextView) view.findViewById(R.id.progress_text);

        ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // Tints the indeterminate progress drawable by multiplying it with a fixed ARGB color.
        progressBar.getIndeterminateDrawable().setColorFilter(0x7F857570,
                PorterDuff.Mode.MULTIPLY);

        mContentContainer = view.findViewById(R.id.content_container);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The decoration keeps its own span count, so onConfigurationChanged must update it
        // together with mColumnNum or the spacing no longer matches the columns.
        mItemDecoration = new GridSpacingItemDecoration(mColumnNum,
                getResources().getDimensionPixelSize(R.dimen.game_grid_horizontal_spacing),
                getResources().getDimensionPixelSize(R.dimen.game_grid_vertical_spacing));
        mRecyclerView.addItemDecoration(mItemDecoration);

        // The SuperSLIM LayoutManager lays items out from per-item section params, which
        // onBindViewHolder sets to a grid.
        mRecyclerView.setLayoutManager(new LayoutManager(mParentActivity));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(null);

        mAdapter = new GameGridAdapter();
        // Stable ids come from getItemId, which returns the adapter position.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        mMessageContainer = view.findViewById(R.id.message_container);
        mIvMessageGraphic = (ImageView) view.findViewById(R.id.iv_graphic);
        mTxtMessage = (TextView) view.findViewById(R.id.txt_message);
        mTxtSubMessage = (TextView) view.findViewById(R.id.txt_submessage);
        mBtnMessageAction = (Button) view.findViewById(R.id.btn_message_action);
        mBtnMessageAction.setText(R.string.retry);
        // Retry checks connectivity first: with a connection it reloads, and without one it shows
        // the no-network error again.
        mBtnMessageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isConnect(mParentActivity.getApplicationContext())) {
                    downloadGameList();
                } else {
                    showError(R.string.no_network_error);
                }
            }
        });

        // Value arrays line up with spinner positions; index 0 is both the initial filter and the
        // spinner's initial selection.
        mAgeFilterArray = getResources().getIntArray(R.array.age_filter_values);
        mCategoryFilterArray = getResources().getStringArray(R.array.category_filter_values);

        mAgeFilter = mAgeFilterArray[0];
        mCategoryFilter = mCategoryFilterArray[0];

        // The spinners belong to the parent activity's layout, not to this fragment's view, so
        // they are found through mParentActivity.
        Spinner ageSpinner = (Spinner) mParentActivity.findViewById(R.id.spinner_age);
        String[] ageFilterNames = new String[mAgeFilterArray.length];
        int i = 0;
        // Builds one label for each age value: -1 becomes the all_ages text, and any other value,
        // e.g. 3, is formatted into suitable_age.
        for (; i < mAgeFilterArray.length; i++) {
            if (mAgeFilterArray[i] == -1) {
                ageFilterNames[i] = getString(R.string.all_ages);
            } else {
                ageFilterNames[i] = getString(R.string.suitable_age, mAgeFilterArray[i]);
            }
        }
        populateSpinner(ageSpinner, ageFilterNames);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // the first callback comes from the initial selection, not from the user
                if (mAgeFilterFirstTrigger) {
                    mAgeFilterFirstTrigger = false;
                } else {
                    // The new value is always stored, but the list is only re-filtered and the
                    // analytics event logged once a non-empty list has loaded; otherwise the next
                    // refreshGameList applies it.
                    mAgeFilter = mAgeFilterArray[position];
                    if (sDownloadInfoList != null && sDownloadInfoList.size() != 0) {
                        refreshGameList();
                        HashMap<String, String> eventParams = new HashMap<>();
                        eventParams.put(AnalyticsHelper.PARAM_ITEM, position + "");
                        AnalyticsHelper.logEvent(mParentActivity,
                                AnalyticsHelper.EVENT_SELECT_STORE_IWAWA_AGE, eventParams);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Spinner categorySpinner = (Spinner) mParentActivity.findViewById(R.id.spinner_category);
        String[] categoryFilterNameArray = getResources().getStringArray(R.array.category_filter_names);
        mCategoryNameMap = new HashMap<>();
        // The values and names arrays are parallel; the names array must be at least as long as
        // the values array or this loop throws.
        for (i = 0; i < mCategoryFilterArray.length; i++) {
            mCategoryNameMap.put(mCategoryFilterArray[i], categoryFilterNameArray[i]);
        }
        populateSpinner(categorySpinner, categoryFilterNameArray);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (mCategoryFilterFirstTrigger) {
                    mCategoryFilterFirstTrigger = false;
                } else {
                    // Same pattern as the age listener: store the key, then re-filter and log the
                    // position only when a list is loaded.
                    mCategoryFilter = mCategoryFilterArray[position];
                    if (sDownloadInfoList != null && sDownloadInfoList.size() != 0) {
                        refreshGameList();
                        HashMap<String, String> eventParams = new HashMap<>();
                        eventParams.put(AnalyticsHelper.PARAM_ITEM, position + "");
                        AnalyticsHelper.logEvent(mParentActivity,
                                AnalyticsHelper.EVENT_SELECT_STORE_IWAWA_CATEGORY, eventParams);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Initial load: fetch or reuse the catalog when connected, otherwise show the no-network
        // message at once.
        if (NetworkUtils.isConnect(mParentActivity.getApplicationContext())) {
            downloadGameList();
        } else {
            showError(R.string.no_network_error);
        }
    }

    /**
     * A stock ArrayAdapter over the names, so spinner position i maps to index i of the matching
     * value array.
     */
    private void populateSpinner(Spinner spinner, String[] nameArray) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParentActivity, android.R.layout.simple_spinner_item, nameArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only on a real orientation change; notifyDataSetChanged rebinds every item so
        // onBindViewHolder applies the new column count to its layout params.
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
    public void onPageSelected() {
        super.onPageSelected();

        // Rebinds all items so each holder reads the current task map and installed-game info
        // again.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void downloadDataChanged() {
        super.downloadDataChanged();

        // Download state changed in the base fragment; rebinding refreshes every button's label
        // and progress.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventMainThread(DownloadInfoLoadCompletedEvent event) {
        super.onEventMainThread(event);
        // The base handler runs first; then the list is filtered again from sDownloadInfoList and
        // the grid replaces the progress view.
        refreshGameList();

        mProgressContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(DownloadInfoLoadFailedEvent event) {
        // A timeout is either HTTP 408 or a message containing "timed out". Non-HTTP failures
        // arrive with code 0 and an empty message, so they fall through to failed_to_get_info.
        if (event.exceptionCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || event.message.contains("timed out")) {
            showError(R.string.connection_time_out_error);
        } else {
            showError(R.string.failed_to_get_info);
        }
    }

    private void downloadGameList() {
        // A loaded sDownloadInfoList skips the network completely, so a retry after a successful
        // load only filters again.
        if (sDownloadInfoList != null) {
            refreshGameList();
            mProgressContainer.setVisibility(View.GONE);
            mContentContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.GONE);

            RequestParams params = new RequestParams(GAME_LIST_URL);
            params.setPriority(Priority.UI_TOP);
            Locale locale = Locale.getDefault();
            // The language tag combines the default locale's language and country, e.g. "en" and
            // "US" give "en-US".
            params.addQueryStringParameter("lang", locale.getLanguage() + "-" + locale.getCountry());
            params.addQueryStringParameter("platform", "android");
            params.addQueryStringParameter("versionCode", String.valueOf(BuildConfig.VERSION_CODE));
            // xUtils cache lifetime in milliseconds: 120 * 1000 = 120000 ms, which is two minutes.
            params.setCacheMaxAge(120 * 1000L);

            // A body from onCache or onSuccess is stored in result. onFinished posts the
            // completion event only when onError never ran and result is non-null, so this
            // callback never posts both a success and a failure event.
            x.http().get(params, new Callback.CacheCallback<String>() {
                private String result = null;
                private boolean hasError = false;

                @Override
                public void onSuccess(String s) {
                    // A null body leaves any cached result in place instead of clearing it.
                    if (s != null) {
                        result = s;
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    hasError = true;
                    // Defaults for any throwable that is not an HttpException; the failure handler
                    // then shows the generic error.
                    int responseCode = 0;
                    String responseMsg = "";
                    if (throwable instanceof HttpException) {
                        HttpException exception = (HttpException) throwable;
                        responseCode = exception.getCode();
                        responseMsg = exception.getMessage();
                        LogUtil.d("responseCode: " + responseCode + ", responseMsg: " + responseMsg);
                    }
                    EventBus.getDefault().post(new DownloadInfoLoadFailedEvent(responseCode, responseMsg));
                }

                @Override
                public void onCancelled(CancelledException e) {

                }

                @Override
                public void onFinished() {
                    if (!hasError && result != null) {
                        EventBus.getDefault().post(new DownloadInfoLoadCompletedEvent(result));
                    }
                }

                @Override
                public boolean onCache(String s) {
                    // Accepts the cached body as the result so onFinished can post it like a
                    // network response.
                    result = s;
                    return true;
                }
            });
        }
    }

    private void showError(int errorResId) {
        // Hides the grid and reuses the message container: no network gets its own graphic and
        // sub-message, and every other error gets a generic one; the retry button is shown in both
        // cases.
        mRecyclerView.setVisibility(View.GONE);
        mTxtMessage.setText(errorResId);
        if (errorResId == R.string.no_network_error) {
            mIvMessageGraphic.setImageResource(R.drawable.ic_wuwangluo);
            mTxtSubMessage.setText(R.string.check_network);
        } else {
            mIvMessageGraphic.setImageResource(R.drawable.ic_tixing);
            mTxtSubMessage.setText(R.string.try_again_later);
        }
        mTxtSubMessage.setVisibility(View.VISIBLE);
        mBtnMessageAction.setVisibility(View.VISIBLE);
        mMessageContainer.setVisibility(View.VISIBLE);

        // Ends the loading state whether or not a request was running.
        mProgressContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);
    }

    private void refreshGameList() {
        List<DownloadInfo> gameList = getGameList();
        if (mAdapter != null) {
            mAdapter.setGameList(gameList);
            mAdapter.notifyDataSetChanged();
        }
        // An empty result, from the filters or from an empty catalog, shows no_game_found without
        // a sub-message or retry button. A non-empty result shows the grid and hides the message,
        // which also clears an earlier error state.
        if (gameList.size() == 0) {
            mIvMessageGraphic.setImageResource(R.drawable.ic_tixing);
            mTxtMessage.setText(R.string.no_game_found);
            mTxtSubMessage.setVisibility(View.GONE);
            mBtnMessageAction.setVisibility(View.GONE);
            mMessageContainer.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mMessageContainer.setVisibility(View.GONE);
        }
    }

    private List<DownloadInfo> getGameList() {
        List<DownloadInfo> gameList = new ArrayList<>();
        if (sDownloadInfoList != null && sDownloadInfoList.size() > 0) {
            for (DownloadInfo info : sDownloadInfoList) {
                // Keeps games whose inclusive range [minAge, maxAge] contains the selected age:
                // with age 5, a 3–6 game stays and a 6–8 game is skipped.
                if (mAgeFilter != -1) {
                    if (mAgeFilter < info.getMinAge() || mAgeFilter > info.getMaxAge()) {
                        continue;
                    }
                }
                // Category must equal the game's category exactly, unless the selected key is
                // "all".
                if (mCategoryFilter.equals("all") || mCategoryFilter.equals(info.getCategory())) {
                    gameList.add(info);
                }
            }
        }
        return gameList;
    }

    private class GameGridAdapter extends RecyclerView.Adapter<BaseDownloadViewHolder> {
        /**
         * Set by refreshGameList and null until the first refresh; getItemCount reports 0 in that
         * case.
         */
        private List<DownloadInfo> mGameList;

        public GameGridAdapter() {
        }

        @Override
        public BaseDownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.app_item, parent, false);
            return new GameItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseDownloadViewHolder holder, int position) {
            // The task comes from mDownloadTaskMap and the installed info from mGameManager, both
            // looked up by package name; either can be null.
            if (holder instanceof GameItemViewHolder) {
                DownloadInfo downloadInfo = mGameList.get(position);
                DownloadTask downloadTask = mDownloadTaskMap.get(downloadInfo.getPackageName());
                GameInfo installedGameInfo = mGameManager.getGameInfo(downloadInfo.getPackageName());
                ((GameItemViewHolder)holder).update(installedGameInfo, downloadTask, downloadInfo);
            }

            View view = holder.itemView;
            // Every item gets the same grid params with first position 0, so the whole list is one
            // grid section of mColumnNum columns.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            lp.setNumColumns(mColumnNum);
            lp.setFirstPosition(0);
            view.setLayoutParams(lp);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            if (mGameList == null || mGameList.size() == 0) {
                return 0;
            }

            return mGameList.size();
        }

        public void setGameList(List<DownloadInfo> gameList) {
            mGameList = gameList;
        }
    }

    /**
     * gameInfo is the installed game and is null when the game is not installed; downloadInfo is
     * the catalog entry. The inherited downloadTask field drives both refresh and the click
     * listener.
     */
    private class GameItemViewHolder extends BaseDownloadViewHolder {
        private GameInfo gameInfo;
        private DownloadInfo downloadInfo;
        private ImageView mIvIcon;
        private TextView mTxtName;
        private TextView mTxtCategory;
        private TextView mTxtAge;
        private SubmitProcessButton mDownloadButton;

        public GameItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void update(DownloadTask downloadTask) {
            super.update(downloadTask);
            if (downloadTask != null && downloadTask.getState() != DownloadState.SUCCESS) {
                DownloadManager.ManagerCallback managerCallback =
                        (DownloadManager.ManagerCallback) downloadTask.getDownloadCallback();
                if (managerCallback != null) {
                    if (managerCallback.getBaseCallback() == null) {
                        managerCallback.setBaseCallback(new DownloadCallback<File>());
                    }
                    managerCallback.setUserTag(new WeakReference<Object>(this));
                }
            }
        }

        /**
         * Stores both infos before delegating to update(downloadTask), so refresh and clicks see
         * the current game.
         */
        public void update(GameInfo gameInfo, DownloadTask downloadTask, DownloadInfo downloadInfo) {
            this.gameInfo = gameInfo;
            this.downloadInfo = downloadInfo;

            x.image().bind(mIvIcon, downloadInfo.getIconUrl(), mImageOptions);

            String gameLabel;
            // Name order: the installed app's label, then the catalog name, and the package name
            // when the chosen label is empty.
            if (gameInfo != null) {
                gameLabel = gameInfo.loadLabel(mParentActivity);
            } else {
                gameLabel = downloadInfo.getName();
            }

            if (!TextUtils.isEmpty(gameLabel)) {
                mTxtName.setText(gameLabel);
            } else {
                mTxtName.setText(downloadInfo.getPackageName());
            }
            // The category key is turned into its spinner display name through mCategoryNameMap;
            // an empty key gets a literal fallback.
            if (!TextUtils.isEmpty(downloadInfo.getCategory())) {
                mTxtCategory.setText(mCategoryNameMap.get(downloadInfo.getCategory()));
            } else {
                mTxtCategory.setText("Unknow");
            }
            // Formats the catalog's min and max age, e.g. 3 and 6, into suitable_age_range.
            mTxtAge.setText(getString(R.string.suitable_age_range,
                    downloadInfo.getMinAge(), downloadInfo.getMaxAge()));

            update(downloadTask);
        }

        @Override
        public void refresh() {
            // Returns when the fragment is not attached, because getResources below needs an
            // attached fragment.
            if (!isAdded() || isDetached() || isRemoving()) return;

            // First branch: an unfinished task shows its progress and a pause, continue or
            // download label. Second branch: no task or a finished one shows installing, update,
            // open or download.
            if (downloadTask != null && downloadTask.getState() != DownloadState.SUCCESS) {
                if (downloadTask.getState() == DownloadState.FAILURE) {
                    // A failed task sets progress to -1 on the button.
                    mDownloadButton.setProgress(-1);
                } else if (downloadTask.getFileLength() > 0) {
                    // Percent of bytes done; the 100L factor keeps the math in long, e.g.
                    // 3,000,000 of 12,000,000 bytes gives 3,000,000 * 100 / 12,000,000 = 25.
                    int progress =
                            (int) (downloadTask.getProgress() * 100L / downloadTask.getFileLength());
                    mDownloadButton.setProgress(progress);
                } else {
                    mDownloadButton.setProgress(0);
                }
                // Running or queued tasks offer pause, cancelled ones offer continue, and any
                // other state, including failure, offers download.
                if (downloadTask.getState() == DownloadState.STARTED ||
                        downloadTask.getState() == DownloadState.LOADING ||
                        downloadTask.getState() == DownloadState.WAITING) {
                    String strPause = IWawaGameMainFragment.this.getResources().getString(
                            R.string.pause);
                    mDownloadButton.setLoadingText(strPause);
                    mDownloadButton.setText(strPause);
                } else if (downloadTask.getState() == DownloadState.CANCELLED) {
                    String resumeText = IWawaGameMainFragment.this.getResources().getString(
                            R.string.continue_str);
                    mDownloadButton.setLoadingText(resumeText);
                    mDownloadButton.setText(resumeText);
                } else {
                    String downloadText = IWawaGameMainFragment.this.getResources().getString(
                            R.string.download);
                    mDownloadButton.setLoadingText(downloadText);
                    mDownloadButton.setText(downloadText);
                }
            } else {
                // While installing, the button is disabled. Otherwise it shows update when the
                // installed versionCode is lower than the catalog's, open when equal or higher,
                // and download when the game is not installed; it is re-enabled because recycled
                // holders may have been disabled.
                String packageName = downloadInfo.getPackageName();
                if (packageName != null) {
                    mDownloadButton.setProgress(0);
                    if (mDownloadManager.isGameInstalling(packageName)) {
                        mDownloadButton.setText(R.string.installing);
                        mDownloadButton.setEnabled(false);
                    } else {
                        if (gameInfo != null) {
                            if (gameInfo.getVersionCode() < downloadInfo.getVersionCode()) {
                                mDownloadButton.setText(R.string.update);
                            } else {
                                mDownloadButton.setText(R.string.open);
                            }
                        } else {
                            mDownloadButton.setText(R.string.download);
                        }
                        mDownloadButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        protected void setupView(View itemView) {
            mIvIcon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_app_name);
            mTxtAge = (TextView) itemView.findViewById(R.id.txt_age);
            mTxtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            mDownloadButton = (SubmitProcessButton) itemView.findViewById(R.id.download_button);
            // The click branches match the labels set in refresh: installing only logs, an
            // installed up-to-date game with no active task launches, and anything else manages
            // the download.
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDownloadManager.isGameInstalling(downloadInfo.getPackageName())) {
                        LogUtil.d("game " + downloadInfo.getName() + " installing...");
                    } else if ((downloadTask == null || downloadTask.getState() == DownloadState.SUCCESS)
                            && gameInfo != null && gameInfo.getVersionCode() >= downloadInfo.getVersionCode()) {
                        // The game's minimum SDK is checked: -1 shows game_need_update, 1 shows
                        // app_need_update with the app name, and any other result launches the
                        // game.
                        int result = BaseGamePlayerActivity.canGameRun(gameInfo.getUsesSdk().getMinSdkVersion());
                        if (result == -1) {
                            Toast.makeText(getActivity(), R.string.game_need_update, Toast.LENGTH_LONG).show();
                        } else if (result == 1) {
                            String message = getString(R.string.app_need_update, getString(R.string.app_name));
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } else {
                            //jump start activity
                            try {
                                // Launches through ACTION_PLAY_GAME with the GameInfo as an extra
                                // and a new-task flag; a missing handler is caught and only
                                // printed.
                                Intent intent = new Intent(IntentActions.ACTION_PLAY_GAME);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(IntentExtras.EXTRA_GAME_INFO, gameInfo);
                                mParentActivity.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        }
                    } else {
                        // Running or queued tasks are stopped; cancelled or failed tasks resume
                        // with a fresh callback; other unfinished states do nothing.
                        if (downloadTask != null && downloadTask.getState() != DownloadState.SUCCESS) {
                            if ((downloadTask.getState() == DownloadState.WAITING
                                    || downloadTask.getState() == DownloadState.STARTED
                                    || downloadTask.getState() == DownloadState.LOADING)) {
                                try {
                                    mDownloadManager.stopDownload(downloadTask);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            } else if (downloadTask.getState() == DownloadState.CANCELLED
                                    || downloadTask.getState() == DownloadState.FAILURE) {
                                try {
                                    mDownloadManager.resumeDownload(downloadTask,
                                            new DownloadCallback<File>());
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no task or a finished one, any old task is removed and a new
                            // one is created from the catalog entry; if adding throws,
                            // downloadTask keeps its previous value.
                            removeDownloadTask(downloadTask);
                            try {
                                downloadTask = addDownloadTask(downloadInfo);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        // Attaches this holder to the new or changed task's callback so later
                        // refreshes reach it.
                        update(downloadTask);
                    }
                }
            });
        }
    }

}
