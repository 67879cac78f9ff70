/*
 * Lists the installed apps that have a launcher activity and whose package names appear in the
 * stored AutoCategoryInfo records, under one section header that shows their count, with uninstall
 * and open buttons on each row. onCreate reads those package names from the database and then asks
 * the PackageManager for matching launcher activities; loadRecommendApps has to run first because
 * loadInstalledApps filters by its result. AppListAdapter.initData turns the shared list into one
 * header row followed by one row per app, and it shows either the list or an empty-state message.
 * Events for category updates, installs and uninstalls refresh the shared list and map, then call
 * dataChanged to rebuild the rows.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.events.AutoCategoryInfoUpdatedEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppUninstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.widget.ListSpacingItemDecoration;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class IWawaAppInstalledFragment extends BaseFragment {
    private View mContentContainer;
    private RecyclerView mRecyclerView;

    private AppListAdapter mAdapter;

    private View mMessageContainer;
    private TextView mTxtSubMessage;
    private TextView mTxtMessage;
    private ImageView mIvMessageGraphic;
    private Button mBtnMessageAction;

    private LayoutInflater mLayoutInflater;

    /**
     * Package names read from the AutoCategoryInfo table, or null when the read failed; every
     * installed-app lookup is filtered against it.
     */
    private List<String> mRecommendAppList;
    /**
     * Matching launcher activities sorted by display label; the adapter builds its rows from this
     * list.
     */
    private List<ResolveInfo> mInstalledAppInfoList;
    /**
     * The same entries keyed by package name, used to check whether an uninstalled package was
     * shown; a package with several launcher activities keeps only its last one here.
     */
    private Map<String, ResolveInfo> mInstalledAppInfoMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The installed-app query below filters by the names this call loads, so the order
        // matters.
        loadRecommendApps();
        loadInstalledApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate row layouts later.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_progress_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMessageContainer = view.findViewById(R.id.message_container);
        mIvMessageGraphic = (ImageView) view.findViewById(R.id.iv_graphic);
        mIvMessageGraphic.setImageResource(R.drawable.ic_tixing);
        mTxtMessage = (TextView) view.findViewById(R.id.txt_message);
        mTxtMessage.setText(R.string.no_game_exist_download_first);
        mTxtSubMessage = (TextView) view.findViewById(R.id.txt_submessage);
        mTxtSubMessage.setVisibility(View.GONE);
        mBtnMessageAction = (Button) view.findViewById(R.id.btn_message_action);
        mBtnMessageAction.setText(R.string.goto_download);
        mBtnMessageAction.setOnClickListener(new View.OnClickListener() {
            // Casts the host to IWawaAppActivity, so this fragment only works inside that
            // activity; gotoPage(0) switches the host to its first page.
            @Override
            public void onClick(View v) {
                ((IWawaAppActivity) mParentActivity).gotoPage(0);
            }
        });

        mContentContainer = view.findViewById(R.id.content_container);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new ListSpacingItemDecoration(
                1,
                getResources().getDimensionPixelSize(R.dimen.game_list_horizontal_spacing)));
        mRecyclerView.setLayoutManager(new LayoutManager(mParentActivity));
        mRecyclerView.setHasFixedSize(true);
        // With no item animator, the full notifyDataSetChanged rebuilds in dataChanged redraw with
        // no change animations.
        mRecyclerView.setItemAnimator(null);
        // The adapter constructor calls initData, which toggles mRecyclerView and
        // mMessageContainer, so both must already be assigned above.
        mAdapter = new AppListAdapter();
        // Ids come from getItemId, which returns the position itself.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * One row of the flat adapter list, holding either the section header or an app's ResolveInfo;
     * sectionCount is the number of rows in the section including the header, and
     * sectionFirstPosition is the adapter position of that header.
     */
    private class AppItemData {
        private boolean mIsHeader;
        private int mSectionCount;
        private Object mData;
        private int mSectionFirstPosition;

        public AppItemData(boolean header, Object data, int sectionCount, int sectionFirstPosition) {
            mIsHeader = header;
            mData = data;
            mSectionCount = sectionCount;
            mSectionFirstPosition = sectionFirstPosition;
        }

        public boolean isHeader() {
            return mIsHeader;
        }

        public Object getData() {
            return mData;
        }

        public int getSectionCount() {
            return mSectionCount;
        }

        public int getSectionFirstPosition() {
            return mSectionFirstPosition;
        }
    }

    private class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Header rows and app rows use different layouts and holders, chosen by these two view
         * types.
         */
        private static final int VIEW_TYPE_CONTENT = 0x00;
        private static final int VIEW_TYPE_HEADER = 0x01;

        private List<AppItemData> mAppDataList;

        public AppListAdapter() {
            initData();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == VIEW_TYPE_HEADER) {
                View itemView = mLayoutInflater.inflate(R.layout.listview_download_section_header, parent, false);
                holder = new SectionHeaderViewHolder(itemView);

            } else {
                View itemView = mLayoutInflater.inflate(R.layout.listview_download_item, parent, false);
                holder = new AppItemViewHolder(itemView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppItemData appData = mAppDataList.get(position);
            // The holder class always matches the view type returned for the same position, so
            // this branch picks the right update.
            if (holder instanceof SectionHeaderViewHolder) {
                ((SectionHeaderViewHolder) holder).update(appData);
            } else {
                ((AppItemViewHolder) holder).update(appData);
            }

            View view = holder.itemView;
            // SuperSLiM's LayoutManager needs each row's layout params to name its section layout
            // and the position of its section header; the cast relies on the LayoutManager set in
            // onViewCreated.
            LayoutManager.LayoutParams lp = (LayoutManager.LayoutParams) view.getLayoutParams();
            lp.setSlm(LinearSLM.ID);
            // All rows are in one section whose header is at position 0.
            lp.setFirstPosition(appData.getSectionFirstPosition());
            view.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            // Returns zero before initData has built the list.
            return mAppDataList == null ? 0 : mAppDataList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            AppItemData data = mAppDataList.get(position);
            return data.isHeader()? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
        }

        public AppItemData getItem(int pos) {
            // Returns null when the list is empty instead of throwing; a position out of range
            // still throws.
            return mAppDataList == null || mAppDataList.size() == 0? null : mAppDataList.get(pos);
        }

        /**
         * Rebuilds the rows from mInstalledAppInfoList. For example, with three matching apps it
         * produces four rows: a header and three app rows, each with sectionCount 4 and
         * sectionFirstPosition 0.
         */
        public void initData() {
            mAppDataList = new ArrayList<AppItemData>();
            if (mInstalledAppInfoList != null && mInstalledAppInfoList.size() > 0) {
                int sectionFirstPosition = 0;
                // The added one counts the header row.
                int sectionCount = mInstalledAppInfoList.size() + 1;
                mAppDataList.add(new AppItemData(true, null, sectionCount, sectionFirstPosition));
                for (ResolveInfo info : mInstalledAppInfoList) {
                    mAppDataList.add(new AppItemData(false, info, sectionCount, sectionFirstPosition));
                }
                mRecyclerView.setVisibility(View.VISIBLE);
                mMessageContainer.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mMessageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTxtTitle;
        private TextView mTxtInfo;
        private FancyButton mBtnBatchAction;

        private AppItemData mData;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);

            setupView(itemView);
        }

        public void update(AppItemData appItemData) {
            mData = appItemData;
            // Subtraction is done before string concatenation, so a sectionCount of 4 shows "3",
            // the number of apps without the header.
            mTxtInfo.setText(mData.getSectionCount()-1 + "");
        }

        /**
         * The title and the hidden batch button never change per row, so they are set once when
         * the holder is created.
         */
        protected void setupView(View view) {
            mTxtTitle = (TextView) view.findViewById(R.id.txt_section_title);
            mTxtTitle.setText(R.string.installed);

            mBtnBatchAction = (FancyButton) view.findViewById(R.id.btn_batch_action);
            mBtnBatchAction.setVisibility(View.GONE);

            mTxtInfo = (TextView) view.findViewById(R.id.txt_info);
            mTxtInfo.setVisibility(View.VISIBLE);
        }
    }

    private class AppItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvIcon;
        public TextView mTxtName;
        public View mProgressContainer;
        public ProgressBar mProgressBar;
        public TextView mTxtMsg;
        public FancyButton mBtnDelete;
        public FancyButton mBtnAction;

        private AppItemData mData;

        public AppItemViewHolder(View itemView) {
            super(itemView);

            setupView(itemView);
        }

        /**
         * Binds icon, label and uninstall button state for the app in this row; holders are
         * recycled, so every branch sets all button colours and the enabled flag again.
         */
        public void update(AppItemData data) {
            mData = data;
            ResolveInfo appInfo = (ResolveInfo) mData.getData();
            PackageManager pm = mParentActivity.getPackageManager();

            mIvIcon.setImageDrawable(appInfo.activityInfo.loadIcon(pm));
            mTxtName.setText(appInfo.activityInfo.loadLabel(pm));

            boolean canUninstall;
            try {
                ApplicationInfo info = pm.getApplicationInfo(appInfo.activityInfo.packageName, 0);
                // Only a system app that has not been updated is marked as not removable; user
                // apps and updated system apps keep the uninstall button enabled.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    canUninstall = false;
                } else {
                    canUninstall = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                canUninstall = true;
            }
            if (canUninstall) {
                mBtnDelete.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mBtnDelete.setFocusBackgroundColor(getResources().getColor(R.color.green_pressed));
                mBtnDelete.setBorderColor(getResources().getColor(R.color.green_normal));
                mBtnDelete.setTextColor(getResources().getColor(R.color.green_normal));
                mBtnDelete.setEnabled(true);
            } else {
                int disabledColor = getResources().getColor(android.R.color.darker_gray);
                mBtnDelete.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mBtnDelete.setFocusBackgroundColor(getResources().getColor(android.R.color.transparent));
                mBtnDelete.setBorderColor(disabledColor);
                mBtnDelete.setTextColor(disabledColor);
                mBtnDelete.setEnabled(false);
            }
        }

        protected void setupView(View view) {
            mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);

            mTxtName = (TextView) view.findViewById(R.id.txt_name);

            mProgressContainer = view.findViewById(R.id.progress_container);
            // Rows in this list never show progress, so the container stays hidden.
            mProgressContainer.setVisibility(View.GONE);

            mTxtMsg = (TextView) view.findViewById(R.id.txt_msg);

            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            mBtnDelete = (FancyButton) view.findViewById(R.id.btn_delete);
            mBtnDelete.setText(getString(R.string.uninstall));
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mData is read at click time, so the click acts on whatever row the recycled
                    // holder is bound to now.
                    ResolveInfo appInfo = (ResolveInfo) mData.getData();
                    String pkgName = appInfo.activityInfo.packageName;
                    // Asks the system to uninstall the package; the list changes only when an
                    // AppUninstalledEvent for that package arrives later.
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                    intent.setData(Uri.parse("package:" + pkgName));
                    startActivity(intent);
                }
            });

            mBtnAction = (FancyButton) view.findViewById(R.id.btn_action);
            mBtnAction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mBtnAction.setFocusBackgroundColor(getResources().getColor(R.color.green_pressed));
            mBtnAction.setBorderColor(getResources().getColor(R.color.green_normal));
            mBtnAction.setTextColor(getResources().getColor(R.color.green_normal));
            mBtnAction.setText(getString(R.string.open));
            mBtnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResolveInfo appInfo = (ResolveInfo) mData.getData();
                    try {
                        // Launches the exact activity that was resolved, in its own task, rather
                        // than looking up the package's default launcher again.
                        Intent launcher = new Intent(Intent.ACTION_MAIN);
                        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                        launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        ComponentName cn = new ComponentName(appInfo.activityInfo.packageName,
                                appInfo.activityInfo.name);
                        launcher.setComponent(cn);
                        mParentActivity.startActivity(launcher);
                    } catch (Exception e) {
                        e.printStackTrace(); // 当前package已经不存在等异常
                    }
                }
            });
        }
    }

    /**
     * Category data changed, so both lists are reloaded in their required order before the rows
     * are rebuilt.
     */
    public void onEventMainThread(AutoCategoryInfoUpdatedEvent event) {
        loadRecommendApps();
        loadInstalledApps();
        dataChanged();
    }

    /**
     * Ignores packages not in the stored list; for a listed package it resolves that package's
     * launcher activities and appends them, instead of querying every launcher app again.
     */
    public void onEventMainThread(AppInstalledEvent event) {
        if (mRecommendAppList != null && mRecommendAppList.contains(event.packageName)) {
            PackageManager pm = mParentActivity.getPackageManager();
            Intent appIntent = new Intent(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.setPackage(event.packageName);
            List<ResolveInfo> infos = pm.queryIntentActivities(appIntent, 0);
            if (infos != null && infos.size() > 0) {
                // Both collections are created together here because loadInstalledApps leaves them
                // null when nothing matched.
                if (mInstalledAppInfoList == null) {
                    mInstalledAppInfoList = new ArrayList<ResolveInfo>();
                    mInstalledAppInfoMap = new HashMap<String, ResolveInfo>();
                }
                for (ResolveInfo info : infos) {
                    String pkgName = info.activityInfo.packageName;
                    if (mRecommendAppList.contains(pkgName)) {
                        mInstalledAppInfoList.add(info);
                        mInstalledAppInfoMap.put(pkgName, info);
                    }
                }

                // Sorting by display label keeps the appended entries in the same order
                // loadInstalledApps produces.
                if (mInstalledAppInfoList.size() > 1) {
                    Collections.sort(mInstalledAppInfoList, new ResolveInfo.DisplayNameComparator(pm));
                }
                dataChanged();
            }
        }
    }

    /**
     * Reloads only when the removed package was shown, detected through the map; the whole list is
     * queried again instead of removing single entries.
     */
    public void onEventMainThread(AppUninstalledEvent event) {
        LogUtil.d("AppUninstalledEvent: " + event.packageName);
        if (mInstalledAppInfoMap != null && mInstalledAppInfoMap.containsKey(event.packageName)) {
            loadInstalledApps();
            dataChanged();
        }
    }

    @Override
    protected void dataChanged() {
        super.dataChanged();
        if (mAdapter != null) {
            mAdapter.initData();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the package name of every AutoCategoryInfo row. If the query returns no rows, the
     * field keeps its earlier value; on a DbException it becomes null, so loadInstalledApps makes
     * no change.
     */
    private void loadRecommendApps() {
        try {
            DbManager dbManager = DbHelper.getDbManager();
            List<AutoCategoryInfo> list = dbManager.selector(AutoCategoryInfo.class).findAll();
            if (list != null && list.size() > 0) {
                mRecommendAppList = new ArrayList<>();
                for (AutoCategoryInfo info : list) {
                    mRecommendAppList.add(info.getPackageName());
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            mRecommendAppList = null;
        }
    }

    /**
     * Queries every launcher activity on the device and keeps those whose package is in
     * mRecommendAppList, replacing the list and map with new ones. If there are no stored names or
     * no launcher apps at all, both fields keep their earlier contents.
     */
    private void loadInstalledApps() {
        if (mRecommendAppList != null && mRecommendAppList.size() > 0) {
            PackageManager pm = mParentActivity.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> allApps = pm.queryIntentActivities(mainIntent, 0);
            if (allApps != null && allApps.size() > 0) {
                mInstalledAppInfoList = new ArrayList<ResolveInfo>();
                mInstalledAppInfoMap = new HashMap<String, ResolveInfo>();
                for (ResolveInfo info : allApps) {
                    String pkgName = info.activityInfo.packageName;
                    // contains on an ArrayList scans every stored name, so each launcher app costs
                    // one pass over mRecommendAppList.
                    if (mRecommendAppList.contains(pkgName)) {
                        mInstalledAppInfoList.add(info);
                        mInstalledAppInfoMap.put(pkgName, info);
                    }
                }

                if (mInstalledAppInfoList.size() > 1) {
                    Collections.sort(mInstalledAppInfoList, new ResolveInfo.DisplayNameComparator(pm));
                }
            }
        }
    }
}
