/*
 * Shows a sectioned list of the user's downloads and installed games, and lets the user pause,
 * resume, update, open or delete each entry. GameListAdapter.initData rebuilds the whole row list
 * from the download manager's tasks, the installed games and the fetched download info, and every
 * caller then runs notifyDataSetChanged. The rows fall into up to four sections: downloading,
 * paused, updatable and up to date. Each section is led by a header row whose batch button acts on
 * the rows below it, and each item row has its own action and delete buttons. A delete first saves
 * the row in mDeletingItemData and opens a confirm dialog, and onConfirm acts on that saved row.
 * When no rows are built, a message with a button leading to page 0 replaces the list.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.BaseDownloadViewHolder;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadCallback;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.DownloadInfoLoadCompletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameDeletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GamePlayerService;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;
import com.ralnoro.iwawa.iwawastore.ui.widget.ConfirmDialogFragment;
import com.ralnoro.iwawa.iwawastore.widget.ListSpacingItemDecoration;
import com.ralnoro.utils.FileHandle;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Messages going to be displayed on the page:
 *    1. Downloading
 *    2. Paused
 *    3. Updates
 *    4. Up to date
 */
public class IWawaGameInstalledFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmListener {

    // section type
    private static final int SECTION_DOWNLOADING = 0;
    /**
     * These ids also fix the order in which initData lays out sections. The batch loops rely on
     * neighbouring sections having different ids to find where one section ends.
     */
    private static final int SECTION_PAUSED = 1;
    private static final int SECTION_UPDATABLE = 2;
    private static final int SECTION_NEWEST = 3;

    private View mProgressContainer;
    private TextView mTxtProgress;

    /**
     * Shown instead of the list whenever initData builds no rows. Its text and button are set once
     * in onViewCreated.
     */
    private View mMessageContainer;
    private ImageView mIvMessageGraphic;
    private TextView mTxtMessage;
    private TextView mTxtSubMessage;
    private Button mBtnMessageAction;

    private View mContentContainer;
    private RecyclerView mRecyclerView;
    
    /**
     * Saved in onCreateView and reused by the adapter to inflate header and item rows.
     */
    private LayoutInflater mLayoutInflater;

    private GameListAdapter mAdapter;
    /**
     * Maps a package name to its fetched DownloadInfo. initData refills it from sDownloadInfoList,
     * and the update actions read it to find what to download.
     */
    private HashMap<String, DownloadInfo> mDownloadInfoMap;
    
    /**
     * Holds the row picked for deletion. A delete press sets it and onConfirm reads it after the
     * dialog, so only the latest press is kept.
     */
    private GameItemData mDeletingItemData;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_progress_recyclerview, container ,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created before the adapter, because the adapter constructor calls initData, which fills
        // this map.
        mDownloadInfoMap = new HashMap<>();

        // progress
        mProgressContainer = view.findViewById(R.id.progress_container);
        mTxtProgress = (TextView) view.findViewById(R.id.progress_text);

        ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // Tints the indeterminate spinner by multiplying its drawable with the given ARGB color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                0x7f857570, PorterDuff.Mode.MULTIPLY);

        // message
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
            @Override
            public void onClick(View v) {
                ((IWawaGameActivity)mParentActivity).gotoPage(0);
            }
        });

        // content
        mContentContainer = view.findViewById(R.id.content_container);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // add an spacer between list items horizontally
        mRecyclerView.addItemDecoration(new ListSpacingItemDecoration(
                1,
                getResources().getDimensionPixelSize(R.dimen.game_list_horizontal_spacing)));
        // The SuperSLiM LayoutManager is required here. onBindViewHolder casts each row's layout
        // params to LayoutManager.LayoutParams, and that cast would fail under another layout
        // manager.
        mRecyclerView.setLayoutManager(new LayoutManager(mParentActivity));
        mRecyclerView.setHasFixedSize(true);
        // No item animator is set, so rows change in place on each full rebuild.
        mRecyclerView.setItemAnimator(null);
        // Built only after mMessageContainer and mRecyclerView are found. Its constructor runs
        // initData, which toggles the visibility of both views.
        mAdapter = new GameListAdapter();
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
    }
    
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The adapter stays null until onViewCreated runs, so a page switch before that does
        // nothing.
        if (mAdapter != null) {
            mAdapter.initData();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void downloadDataChanged() {
        // Same rebuild as the other triggers. The whole row list is recomputed rather than
        // patched.
        super.downloadDataChanged();
        if (mAdapter != null) {
            mAdapter.initData();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onEventMainThread(DownloadInfoLoadCompletedEvent event) {
        // Runs once the download info has loaded, so initData can now sort installed games into
        // updatable and up to date.
        super.onEventMainThread(event);
        if (mAdapter != null) {
            mAdapter.initData();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    public void onEventMainThread(GameDeletedEvent event) {
        // Removes the package through the game manager before rebuilding, so initData reads the
        // installed list after the removal.
        mGameManager.removeGame(event.gamePackage);
        if (mAdapter != null) {
            mAdapter.initData();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps a flat list in which each section is a header row followed by its item rows. Rows are
     * bound to header or item holders according to each row's isHeader flag.
     */
    private class GameListAdapter extends RecyclerView.Adapter<BaseDownloadViewHolder> {
        private static final int VIEW_TYPE_CONTENT = 0;
        private static final int VIEW_TYPE_HEADER = 1;

        private List<GameItemData> mGameDataList;

        public GameListAdapter() {
            initData();
        }
        
        @Override
        public BaseDownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseDownloadViewHolder holder;
            // Header rows and item rows inflate different layouts, and each layout gets its own
            // holder type.
            if (viewType == VIEW_TYPE_HEADER) {
                View itemView = mLayoutInflater.inflate(
                        R.layout.listview_download_section_header, parent, false);
                holder = new SectionHeaderViewHolder(itemView);
            } else {
                View itemView = mLayoutInflater.inflate(
                        R.layout.listview_download_item, parent, false);
                holder = new GameItemViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseDownloadViewHolder holder, int position) {
            // The holder type was chosen in getItemViewType from this same row's isHeader flag, so
            // the cast below matches the row.
            GameItemData data = mGameDataList.get(position);
            if (holder instanceof  SectionHeaderViewHolder) {
                ((SectionHeaderViewHolder) holder).update(data);
            } else {
                ((GameItemViewHolder) holder).update(data);
            }

            View view = holder.itemView;
            LayoutManager.LayoutParams lp =
                    (LayoutManager.LayoutParams) view.getLayoutParams();
            // SuperSLiM needs every row, header included, to name its section layout and the
            // position of its section's header. LinearSLM stacks the rows in a single column.
            lp.setSlm(LinearSLM.ID);
            lp.setFirstPosition(data.getSectionFirstPosition());
            view.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            // The list is null only until the first initData runs.
            return (null == mGameDataList) ? 0 : mGameDataList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves, so a row's id is tied to where it sits after each
            // rebuild.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            GameItemData data = mGameDataList.get(position);
            return (data.isHeader()) ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
        }

        public GameItemData getItem(int position) {
            // Returns null only when the list is null or empty. An out-of-range position on a
            // non-empty list still throws from List.get.
            return (null == mGameDataList || mGameDataList.size() == 0)
                    ? null : mGameDataList.get(position);
        }
        
        /**
         * load game data
         */
        public void initData() {
            // downloading tasks
            List<DownloadTask> downloadingTaskList = new ArrayList<>();
            // cancelled tasks
            List<DownloadTask> pausedTaskList = new ArrayList<>();
            // updatable game
            List<GameInfo> updatableGameList = new ArrayList<>();
            // newest game
            List<GameInfo> newestGameList = new ArrayList<>();
            
            // A task in CANCELLED state goes to the paused section, and SUCCESS tasks are left
            // out. Every other state, including waiting and failed, counts as downloading.
            for (DownloadTask task : mDownloadManager.getDownloadTaskList()) {
                if (task.getState() == DownloadState.CANCELLED) {
                    pausedTaskList.add(task);
                } else if (task.getState() != DownloadState.SUCCESS) {
                    downloadingTaskList.add(task);
                }
            }
            
            // Installed games are sorted by display name, so both game sections list games in that
            // order.
            List<GameInfo> installedGames = mGameManager.getInstalledGames();
            
            if (null != installedGames && installedGames.size() > 0) {
                Collections.sort(installedGames,
                        new GameInfo.DisplayNameComparator(mParentActivity));

                // With fetched info present, the map is rebuilt from it and each installed game is
                // compared by version code. Without it, every installed game with no unfinished
                // task is treated as up to date.
                if (null != sDownloadInfoList && sDownloadInfoList.size() != 0) {
                    mDownloadInfoMap.clear();
                    for (DownloadInfo downloadInfo : sDownloadInfoList) {
                        mDownloadInfoMap.put(downloadInfo.getPackageName(),
                                downloadInfo);
                    }
                    
                    for (GameInfo game : installedGames) {
                        // A game whose package still has a task not in SUCCESS state is skipped
                        // here, because that task already shows in the downloading or paused
                        // section.
                        DownloadTask task = mDownloadTaskMap.get(game.getPackageName());
                        
                        // check installed games if it can update
                        if (task == null || task.getState() == DownloadState.SUCCESS) {
                            if (mDownloadInfoMap.containsKey(game.getPackageName())) {
                                DownloadInfo fetchedInfo = mDownloadInfoMap.get(
                                        game.getPackageName());

                                // Example: installed version 5 against fetched version 7 makes the
                                // game updatable. An equal or higher installed version makes it up
                                // to date, and so does a game with no fetched info.
                                if (game.getVersionCode() < fetchedInfo.getVersionCode()) {
                                    updatableGameList.add(game);
                                } else {
                                    newestGameList.add(game);
                                }
                            } else {
                                newestGameList.add(game);
                            }
                        }

                    }
                } else {
                    for (GameInfo game : installedGames) {
                        DownloadTask task = mDownloadTaskMap.get(game.getPackageName());
                        // skip games that still have an unfinished download
                        if (task == null || task.getState() == DownloadState.SUCCESS) {
                            newestGameList.add(game);
                        }
                    }
                }
            }

            // sectionFirstPosition is the adapter position of the current section's header, and
            // sectionCount counts the header plus its items. Example: two downloading tasks, one
            // paused task and three up-to-date games give a downloading header at 0 with rows 1-2
            // (count 3), a paused header at 3 with row 4 (count 2), and an up-to-date header at 5
            // with rows 6-8 (count 4).
            int sectionFirstPosition = 0;
            mGameDataList = new ArrayList<GameItemData>();
            
            // add downloading game data
            if (downloadingTaskList.size() > 0) {
                int sectionCount = downloadingTaskList.size() + 1;
                
                mGameDataList.add(new GameItemData(true, null,
                        SECTION_DOWNLOADING, sectionCount, sectionFirstPosition));
                
                for (DownloadTask task : downloadingTaskList) {
                    mGameDataList.add(new GameItemData(false, task,
                            SECTION_DOWNLOADING, sectionCount, sectionFirstPosition));
                }
                
                // The next section's header goes right after this section's last row.
                sectionFirstPosition = mGameDataList.size();
            }
            
            // add cancelled game data
            if (pausedTaskList.size() > 0) {
                int sectionCount = pausedTaskList.size() + 1;
                
                mGameDataList.add(new GameItemData(true, null,
                        SECTION_PAUSED, sectionCount, sectionFirstPosition));
                
                for (DownloadTask task : pausedTaskList) {
                    mGameDataList.add(new GameItemData(false, task,
                            SECTION_PAUSED, sectionCount, sectionFirstPosition));
                }
                
                // Same hand-off as for downloading; with no downloading rows, the paused header
                // lands at position 0.
                sectionFirstPosition = mGameDataList.size();
            }
            
            // add updatable game data
            if (updatableGameList.size() > 0) {
                int sectionCount = updatableGameList.size() + 1;
                
                mGameDataList.add(new GameItemData(true, null,
                        SECTION_UPDATABLE, sectionCount, sectionFirstPosition));
                
                for (GameInfo game : updatableGameList) {
                    mGameDataList.add(new GameItemData(false, game,
                            SECTION_UPDATABLE, sectionCount, sectionFirstPosition));
                }
                
                sectionFirstPosition = mGameDataList.size();
            }
            
            // add newest game data
            if (newestGameList.size() > 0) {
                int sectionCount = newestGameList.size() + 1;
                
                mGameDataList.add(new GameItemData(true, null,
                        SECTION_NEWEST, sectionCount, sectionFirstPosition));
                
                for (GameInfo game : newestGameList) {
                    mGameDataList.add(new GameItemData(false, game,
                            SECTION_NEWEST, sectionCount, sectionFirstPosition));
                }
            }

            // Because initData toggles these views itself, it must not run before onViewCreated
            // has found them.
            if (mGameDataList.size() == 0) {
                mMessageContainer.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                mMessageContainer.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * layout for section header
     */
    private class SectionHeaderViewHolder extends BaseDownloadViewHolder {
        /**
         * mData is the header row last bound. refresh and the batch button use it to know which
         * section this header leads.
         */
        private GameItemData mData;
        private TextView mTxtTitle;
        private FancyButton mBtnBatchAction;
        private TextView mTxtInfo;
        
        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
        }

        public void update(GameItemData data) {
            mData = data;
            refresh();
        }
        
        @Override
        public void refresh() {
            // Only the up-to-date header hides the batch button and shows a count in its place.
            switch (mData.getSection()) {
                case SECTION_DOWNLOADING:
                    mTxtTitle.setText(R.string.downloading);
                    mBtnBatchAction.setText(getString(R.string.pause_all));
                    mBtnBatchAction.setVisibility(View.VISIBLE);
                    mTxtInfo.setVisibility(View.GONE);
                    break;
                case SECTION_PAUSED:
                    mTxtTitle.setText(R.string.paused);
                    mBtnBatchAction.setText(getString(R.string.continue_all));
                    mBtnBatchAction.setVisibility(View.VISIBLE);
                    mTxtInfo.setVisibility(View.GONE);
                    break;
                case SECTION_UPDATABLE:
                    mTxtTitle.setText(R.string.updates);
                    mBtnBatchAction.setText(getString(R.string.update_all));
                    mBtnBatchAction.setVisibility(View.VISIBLE);
                    mTxtInfo.setVisibility(View.GONE);
                    break;
                case SECTION_NEWEST:
                    mTxtTitle.setText(R.string.up_to_date);
                    mBtnBatchAction.setVisibility(View.GONE);
                    // sectionCount includes the header row, so subtracting one gives the number of
                    // games: a count of 4 shows 3.
                    mTxtInfo.setText((mData.getSectionCount() - 1) + "");
                    mTxtInfo.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void setupView(View itemView) {
            mTxtTitle = (TextView) itemView.findViewById(R.id.txt_section_title);
            mBtnBatchAction = (FancyButton) itemView.findViewById(R.id.btn_batch_action);
            mBtnBatchAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each batch branch starts at the row after this header and walks forward. It
                    // stops at the first row of another section, which is the next header, because
                    // every header carries its own section's id.
                    int section = mData.getSection();
                    if (section == SECTION_DOWNLOADING) {
                        for (int pos = mData.getSectionFirstPosition() + 1;
                             pos < mAdapter.getItemCount();){
                            GameItemData data = mAdapter.getItem(pos++);
                            if (section == data.getSection()) {
                                DownloadTask task = (DownloadTask) data.getData();
                                if (task.getState() != DownloadState.SUCCESS) {
                                    try {
                                        // A failed stop is only logged, and the loop goes on to
                                        // the next task.
                                        mDownloadManager.stopDownload(task);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // The loop reads the row list as it was built before the clicks took
                        // effect. The stopped tasks move to the paused section only when this
                        // rebuild runs.
                        mAdapter.initData();
                        mAdapter.notifyDataSetChanged();
                    } else if (section == SECTION_PAUSED) {
                        for (int pos = mData.getSectionFirstPosition() + 1;
                             pos < mAdapter.getItemCount();){
                            GameItemData data = mAdapter.getItem(pos++);
                            if (section == data.getSection()) {
                                DownloadTask task = (DownloadTask) data.getData();
                                if (task.getState() != DownloadState.SUCCESS) {
                                    try {
                                        // Each resumed task gets a fresh DownloadCallback.
                                        mDownloadManager.resumeDownload(
                                                task, new DownloadCallback<File>());
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        mAdapter.initData();
                        mAdapter.notifyDataSetChanged();
                    } else if (section == SECTION_UPDATABLE) {
                        for (int pos = mData.getSectionFirstPosition() + 1;
                             pos < mAdapter.getItemCount();){
                            GameItemData data = mAdapter.getItem(pos++);
                            if (section == data.getSection()) {
                                GameInfo game = (GameInfo) data.getData();
                                // The fetched info comes from the map filled by the last initData.
                                // A game with no entry there is skipped.
                                DownloadInfo downloadInfo = mDownloadInfoMap.get(game.getPackageName());
                                if (null != downloadInfo) {
                                    DownloadTask oldTask =
                                            mDownloadTaskMap.get(game.getPackageName());
                                    
                                    // Any old task for the package is removed before a new task is
                                    // added from the fetched info.
                                    removeDownloadTask(oldTask);
                                    try {
                                        addDownloadTask(downloadInfo);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // The rebuild afterwards moves the games whose new tasks are unfinished
                        // out of the updatable section.
                        mAdapter.initData();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            mTxtInfo = (TextView) itemView.findViewById(R.id.txt_info);
        }
    }

    /**
     * layout for download item
     */
    private class GameItemViewHolder extends BaseDownloadViewHolder {
        public ImageView mIvIcon;
        public TextView mTxtName;
        
        public View mProgressContainer;
        public TextView mTxtMsg;
        public ProgressBar mProgressBar;
        
        public FancyButton mBtnDelete;
        public FancyButton mBtnAction;
        
        /**
         * The row last bound by update. Both button handlers read it.
         */
        private GameItemData mData;
        
        public GameItemViewHolder(View itemView) {
            super(itemView);
        }
        
        /**
         * Sets the icon, name and button label from the row. For a task it then hands the task to
         * the base update; for an installed game it clears downloadTask.
         */
        public void update(GameItemData data) {
            mData = data;
            Object obj = data.getData();
            int section = data.getSection();
            if (obj instanceof DownloadTask) {
                DownloadTask item = (DownloadTask) obj;
                x.image().bind(mIvIcon, item.getIconUrl(), mImageOptions);
                // Falls back to the package name when the task has no name.
                if (!TextUtils.isEmpty(item.getName())) {
                    mTxtName.setText(item.getName());
                } else {
                    mTxtName.setText(item.getPackageName());
                }

                // In the downloading section, a failed task offers retry and any other task offers
                // pause. In the paused section the button always says continue.
                if (section == SECTION_DOWNLOADING) {
                    if (item.getState()
                            == DownloadState.FAILURE) {
                        mBtnAction.setText(getString(R.string.retry));
                    } else {
                        mBtnAction.setText(getString(R.string.pause));
                    }
                } else {
                    mBtnAction.setText(getString(R.string.continue_str));
                }

                // Binds the task through the overriding update(DownloadTask), so the task's
                // callback points back at this holder before the progress area is shown.
                update(item);
                mProgressContainer.setVisibility(View.VISIBLE);
            } else if (obj instanceof GameInfo) {
                // Clearing the task on a recycled holder makes refresh return early. No download
                // progress from an earlier row is then drawn over an installed game.
                downloadTask = null;

                GameInfo item = (GameInfo) obj;

                // Loads the game's icon path for the xhdpi density.
                x.image().bind(mIvIcon, item.getIconPathForDensity("xhdpi"), mImageOptions);
                String name = item.loadLabel(mParentActivity);
                if (!TextUtils.isEmpty(name)) {
                    mTxtName.setText(name);
                } else {
                    mTxtName.setText(item.getPackageName());
                }
                
                if (section == SECTION_UPDATABLE) {
                    mBtnAction.setText(getString(R.string.update));
                } else {
                    mBtnAction.setText(getString(R.string.open));
                }
                mProgressContainer.setVisibility(View.GONE);
            }
        }
        
        @Override
        public void update(DownloadTask downloadTask) {
            super.update(downloadTask);
            
            // Only unfinished tasks are wired up. The callback cast assumes the task's callback is
            // a DownloadManager.ManagerCallback.
            if (downloadTask != null && downloadTask.getState() != DownloadState.SUCCESS) {
                DownloadManager.ManagerCallback managerCallback = 
                        (DownloadManager.ManagerCallback) downloadTask.getDownloadCallback();
                if (managerCallback != null) {
                    if (managerCallback.getBaseCallback() == null) {
                        // A plain DownloadCallback is supplied only when the manager callback has
                        // none, so an existing one is kept.
                        managerCallback.setBaseCallback(new DownloadCallback<File>());
                    }
                    // A WeakReference lets the callback refer to this holder without keeping it
                    // from garbage collection after its row is recycled.
                    managerCallback.setUserTag(new WeakReference<BaseDownloadViewHolder>(this));
                }
            }
        }
        
        @Override
        public void refresh() {
            // Returns early when the fragment is not added, is detached or is being removed,
            // because getResources and getString below need an attached fragment. It also returns
            // when the holder has no task.
            if (!IWawaGameInstalledFragment.this.isAdded()
                    || IWawaGameInstalledFragment.this.isDetached()
                    || IWawaGameInstalledFragment.this.isRemoving()
                    || downloadTask == null) {
                return;
            }

            // The text color is reset first because a failure drawn earlier on this recycled view
            // may have left it red.
            mTxtMsg.setTextColor(getResources().getColor(android.R.color.darker_gray));
            if (downloadTask.getState() == DownloadState.FAILURE) {
                mTxtMsg.setText(R.string.network_error);
                
                int color = getResources().getColor(R.color.holo_red_light);
                // color with alpha 50%
                color = (127 << 24) + (color & 0x00ffffff);
                mTxtMsg.setTextColor(color);
                mBtnAction.setText(getString(R.string.retry));
                mProgressBar.setProgress(0);
            } else if (downloadTask.getState() == DownloadState.WAITING) {
                mProgressBar.setProgress(0);
                mTxtMsg.setText(R.string.waiting_for_task_start);
            } else {
                
                if (downloadTask.getFileLength() > 0) {
                    // Multiplying before dividing keeps the percent from collapsing: 30 of 120
                    // bytes gives 3000 / 120 = 25, while dividing first would give 0.
                    int progress = (int)
                            (downloadTask.getProgress() * 100 / downloadTask.getFileLength());
                    // A CANCELLED task shows the same size text, prefixed with the paused label.
                    if (downloadTask.getState() == DownloadState.CANCELLED) {
                        // State: paused
                        String downloadSize = Formatter.formatFileSize(
                                mParentActivity, downloadTask.getProgress());
                        String totalSize = Formatter.formatFileSize(
                                mParentActivity, downloadTask.getFileLength());
                        mTxtMsg.setText(getString(R.string.paused) + " "
                                + downloadSize + "/" + totalSize);
                    } else {
                        String downloadSize = Formatter.formatFileSize(
                                mParentActivity, downloadTask.getProgress());
                        String totalSize = Formatter.formatFileSize(
                                mParentActivity, downloadTask.getFileLength());
                        mTxtMsg.setText(downloadSize + "/" + totalSize);
                    }
                    
                    mProgressBar.setProgress(progress);
                } else {
                    // Without a known file length, both sizes show as zero and the bar stays
                    // empty.
                    String downloadSize = Formatter.formatFileSize(mParentActivity, 0);
                    String totalSize = Formatter.formatFileSize(mParentActivity, 0);

                    if (downloadTask.getState() == DownloadState.CANCELLED) {
                        mTxtMsg.setText(getString(R.string.paused) + " "
                                + downloadSize + "/" + totalSize);
                    } else { 
                        mTxtMsg.setText(downloadSize + "/" + totalSize);
                    }
                    
                    mProgressBar.setProgress(0);
                }
                
                // While the package is installing, the installing text replaces any size text set
                // above.
                if (mDownloadManager.isGameInstalling(downloadTask.getPackageName())) {
                    mTxtMsg.setText(R.string.installing);
                }
            }
        }
        
        @Override
        protected void setupView(View itemView) {
            mIvIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            mTxtName = (TextView) itemView.findViewById(R.id.txt_name);

            mProgressContainer = itemView.findViewById(R.id.progress_container);
            mTxtMsg = (TextView) itemView.findViewById(R.id.txt_msg);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            mBtnDelete = (FancyButton) itemView.findViewById(R.id.btn_delete);
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = "";
                    // The row is saved before the checks. If the package is installing, the
                    // handler returns without a dialog, and the saved row waits for the next
                    // press.
                    mDeletingItemData = mData;

                    int section = mData.getSection();
                    if (section == SECTION_DOWNLOADING || section == SECTION_PAUSED) {
                        DownloadTask task = (DownloadTask) mData.getData();

                        if (mDownloadManager.isGameInstalling(task.getPackageName())) {
                            return;
                        }
                        msg = getString(R.string.delete_task_confirm);
                    } else {
                        GameInfo game = (GameInfo) mData.getData();

                        if (mDownloadManager.isGameInstalling(game.getPackageName())) {
                            return;
                        }
                        // An installed game gets a message that names the game. A task gets a
                        // generic message.
                        msg = getString(R.string.delete_game_confirm,
                                game.loadLabel(mParentActivity));
                    }
                    showDeleteDialog(msg);
                }
            });

            mBtnAction = (FancyButton) itemView.findViewById(R.id.btn_action);
            mBtnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int section = mData.getSection();
                    Object obj = mData.getData();
                    if (obj instanceof DownloadTask) {
                        DownloadTask task = (DownloadTask) obj;

                        if (mDownloadManager.isGameInstalling(task.getPackageName())) {
                            return;
                        }

                        // A paused row, or any failed task, is resumed with a new callback. A
                        // running download in the downloading section is stopped instead.
                        if (section == SECTION_PAUSED
                                || task.getState() == DownloadState.FAILURE) {
                            try {
                                mDownloadManager.resumeDownload(
                                        task, new DownloadCallback<File>());
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else if (section == SECTION_DOWNLOADING) {
                            try {
                                mDownloadManager.stopDownload(task);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // The rebuild moves the task between sections after its state change.
                        mAdapter.initData();
                        mAdapter.notifyDataSetChanged();
                    } else if (obj instanceof GameInfo) {
                        final GameInfo game = (GameInfo) obj;

                        if (mDownloadManager.isGameInstalling(game.getPackageName())) {
                            return;
                        }

                        if (section == SECTION_UPDATABLE) {
                            DownloadInfo downloadInfo
                                    = mDownloadInfoMap.get(game.getPackageName());
                            if (null != downloadInfo) {
                                DownloadTask oldTask =
                                        mDownloadTaskMap.get(game.getPackageName());

                                removeDownloadTask(oldTask);
                                // The list is rebuilt only when adding the new task succeeds; on a
                                // DbException it is only logged.
                                try {
                                    addDownloadTask(downloadInfo);
                                    mAdapter.initData();
                                    mAdapter.notifyDataSetChanged();
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // canGameRun receives the game's minimum SDK version. A result of -1
                            // shows the game_need_update toast, 1 shows the app_need_update toast,
                            // and any other result launches the game.
                            int playStatus = BaseGamePlayerActivity
                                    .canGameRun(game.getUsesSdk().getMinSdkVersion());
                            if (playStatus == -1) {
                                Toast.makeText(getActivity(),
                                        R.string.game_need_update,
                                        Toast.LENGTH_LONG).show();
                            } else if (playStatus == 1) {
                                String msg = getString(R.string.app_need_update, 
                                        getString(R.string.app_name));
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    // The game is started through ACTION_PLAY_GAME with the
                                    // GameInfo as an extra. If no activity handles the action, the
                                    // exception is only logged.
                                    Intent intent = new Intent(
                                            IntentActions.ACTION_PLAY_GAME);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // add the flag to start the activity as a stand alone task
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(IntentExtras.EXTRA_GAME_INFO, game);
                                    mParentActivity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfirm() {
        // mDeletingItemData must have been set by a delete press before the dialog is confirmed.
        // Its section tells whether the row is an installed game or a task.
        int section = mDeletingItemData.getSection();
        Object data = mDeletingItemData.getData();
        if (section != SECTION_DOWNLOADING && section != SECTION_PAUSED) {
            GameInfo game = (GameInfo) data;
            
            // If the game is running under the same package, GamePlayerService is asked to kill it
            // before its install folder is deleted.
            if (null != GamePlayerDelegateActivity.sRunningGamePackage
                    && GamePlayerDelegateActivity.sRunningGamePackage
                    .equals(game.getPackageName())) {
                Intent service = new Intent(mParentActivity,
                        GamePlayerService.class);
                service.setAction(IntentActions.ACTION_KILL_GAME);
                service.putExtra(
                        IntentExtras.EXTRA_GAME_PACKAGE,
                        game.getPackageName());
                mParentActivity.startService(service);
            }
            
            FileHandle.deleteFolder(game.getInstallPath());
            // The deletion is also posted on the event bus, where any GameDeletedEvent subscriber,
            // such as onEventMainThread above, can receive it.
            EventBus.getDefault().post(new GameDeletedEvent(game.getPackageName()));
        } else {
            DownloadTask task = (DownloadTask) data;
            try {
                // Rows in the downloading and paused sections are removed through the download
                // manager, and errors are only logged.
                mDownloadManager.removeDownload(task);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Rebuilt in both branches so the deleted row disappears right away.
        mAdapter.initData();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {

    }
    
    private void showDeleteDialog(String msg) {
        // Any dialog already shown under the tag is removed in the same transaction, so at most
        // one confirm dialog is open at a time.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets the back key pop the dialog.
        ft.addToBackStack(null);
        
        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(msg);
        newFragment.setConfirmListener(this);
        // show commits the transaction and registers the dialog under the tag that the next call
        // looks for.
        newFragment.show(ft, "dialog");
    }
    
    /**
     * One row of the list. A header holds null data, rows in the downloading and paused sections
     * hold a DownloadTask, and rows in the updatable and up-to-date sections hold a GameInfo.
     * Every row of a section, header included, carries the same section id, count and header
     * position.
     */
    private class GameItemData {
        private boolean mIsHeader;
        private Object mData;
        
        private int mSection;
        /**
         * Number of rows in the section, counting its header.
         */
        private int mSectionCount;
        /**
         * Adapter position of the section's header. It is passed to SuperSLiM and is where the
         * batch loops start from.
         */
        private int mSectionFirstPosition;
        
        public GameItemData(boolean isHeader, Object data, int section, int sectionCount,
                int sectionFirstPosition) {
            this.mIsHeader = isHeader;
            this.mData = data;
            
            this.mSection = section;
            this.mSectionCount = sectionCount;
            this.mSectionFirstPosition = sectionFirstPosition;
        }
        
        public boolean isHeader() {
            return mIsHeader;
        }
        
        public Object getData() {
            return mData;
        }
        
        public int getSection() {
            return mSection;
        }
        
        public int getSectionCount() {
            return mSectionCount;
        }
        
        public int getSectionFirstPosition() {
            return mSectionFirstPosition;
        }
    }
}
