/*
 * Downloads app category data in the background. It first fetches an index JSON that gives a base
 * address and the names of data files. Names already stored as AutoCategoryFile rows are skipped.
 * Each remaining file is fetched, and its add, update and delete lists are applied to the
 * AutoCategoryInfo rows. When no exception occurs, the download time is saved in preferences. When
 * any file parses, an AutoCategoryInfoUpdatedEvent is posted on the default EventBus. getContent
 * performs every HTTP GET.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryFile;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.events.AutoCategoryInfoUpdatedEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.json.AutoCategoryFileContent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.json.AutoCategoryFileList;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class AutoCategoryDownloadThread extends Thread {

    private static final String TAG =  AutoCategoryDownloadThread.class.getSimpleName();
    private static final String DEFAULT_BASE_ADDR = "http://appstore.example/home/appcenter/appinfo";
    /**
     * The index always comes from the default base; the baseAddr inside the index only affects the
     * data file URLs.
     */
    private static final String FILE_LIST_URL = DEFAULT_BASE_ADDR + "/" + "file_list.json";

    private DbManager mDbManager;
    private Context mContext;

    public AutoCategoryDownloadThread(Context context) {
        mContext = context;
        mDbManager = DbHelper.getDbManager();
    }

    @Override
    public void run() {
        boolean success = true;
        boolean hasNewData = false;
        try {
            String fileListContent = getContent(FILE_LIST_URL);
            AutoCategoryFileList fileList = JSON.parseObject(fileListContent, AutoCategoryFileList.class);
            if (fileList != null) {
                String baseAddr = fileList.getBaseAddr();
                // An index with a missing or empty base address falls back to the default, so data
                // files resolve next to the index.
                if(TextUtils.isEmpty(baseAddr)) {
                    baseAddr = DEFAULT_BASE_ADDR;
                }
                List<AutoCategoryFile> existFiles;
                try {
                    existFiles = mDbManager.findAll(AutoCategoryFile.class);
                } catch (DbException e) {
                    return;
                }
                List<String> needDownloadFileNames = fileList.getAppJsonList();
                // Example: the index lists a.json and b.json and a.json is already stored, so only
                // b.json is fetched.
                if(existFiles != null && existFiles.size() > 0 && needDownloadFileNames != null
                        && needDownloadFileNames.size() > 0) {
                    for(AutoCategoryFile file : existFiles) {
                        needDownloadFileNames.remove(file.getFileName());
                    }
                }
                if(needDownloadFileNames != null && needDownloadFileNames.size() > 0) {
                    for(String needDownloadFile : needDownloadFileNames) {
                        // Each file has its own try, so a failure marks the run unsuccessful but
                        // the loop goes on. The failed file is not recorded and is fetched again
                        // on a later run.
                        try {
                            String url = baseAddr + "/" + needDownloadFile;
                            String content = getContent(url);
                            // A non-200 reply makes getContent return null; if parsing yields
                            // null, the file is skipped quietly, neither recorded nor counted as a
                            // failure.
                            AutoCategoryFileContent fileContent = JSON.parseObject(content, AutoCategoryFileContent.class);
                            if(fileContent != null) {
                                // This is set once a file parses, even if all three of its lists
                                // are null or empty.
                                hasNewData = true;
                                if(fileContent.getAddAppList() != null) {
                                    mDbManager.saveOrUpdate(fileContent.getAddAppList());
                                }
                                if(fileContent.getUpdateAppList() != null) {
                                    mDbManager.saveOrUpdate(fileContent.getUpdateAppList());
                                }
                                if(fileContent.getDeleteAppList() != null) {
                                    for (String packageName : fileContent.getDeleteAppList()) {
                                        // Each delete entry is a package name used as the
                                        // AutoCategoryInfo id.
                                        mDbManager.deleteById(AutoCategoryInfo.class, packageName);
                                    }
                                }
                                // The file is recorded only after its changes are applied, so a
                                // failure partway leaves it unrecorded and it is replayed in full
                                // later.
                                AutoCategoryFile f = new AutoCategoryFile();
                                f.setFileName(needDownloadFile);
                                mDbManager.saveOrUpdate(f);
                            }
                        } catch (Exception e) {
                            success = false;
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        // The timestamp is written only when no file and no index step threw.
        if(success) {
            PrefUtils.setLastAutoCategoryDownloaded(mContext, System.currentTimeMillis());
        }
        if(hasNewData) {
            EventBus.getDefault().post(new AutoCategoryInfoUpdatedEvent());
        }
    }

    /**
     * Returns the response body, or null for any status other than 200, including redirects, since
     * redirects are not followed. Network errors propagate to the caller.
     */
    private String getContent(String url) throws Exception {
        String content = null;
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            // Connect and read each time out after 10 seconds.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(false);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String response = "";
                String line;
                // readLine strips line endings, so lines are joined with no separator; JSON
                // parsing tolerates this.
                while (null != (line = br.readLine())) {
                    response += line;
                }
                content = response;
                inputStream.close();
                br.close();
            }
        } finally {
            // A failure reaches run(), so the download does not count as done; disconnecting also
            // closes the streams.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return content;
    }
}
