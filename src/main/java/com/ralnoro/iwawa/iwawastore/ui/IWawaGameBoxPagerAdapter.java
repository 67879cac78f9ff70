/*
 * Shows installed games and Android launcher apps as a pager of icon grids, built from the
 * GameInfo and ResolveInfo lists given to the constructor. Game pages come first; Android app
 * pages follow only when mLaunchFromIWawaHome is false. Each page gets its own AppsAdapter holding
 * that page's slice. Icons are wrapped in AppIcon, which pairs a padded normal bitmap with a
 * glowing pressed bitmap, and are kept in a shared byte-sized LRU cache. Tapping an icon launches
 * the game or app, then updates a per-package use record in the database and logs an analytics
 * event with the run count and the time since the last run.
 */
package com.ralnoro.iwawa.iwawastore.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.analytics.AnalyticsHelper;
import com.ralnoro.iwawa.iwawastore.analytics.AppUses;
import com.ralnoro.iwawa.iwawastore.iwawaapp.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class IWawaGameBoxPagerAdapter extends PagerAdapter {

	/**
	 * Divisor for every page count and page slice in getCount and instantiateItem. It must be
	 * positive whenever either list is non-empty.
	 */
	private int mAppNumPerPage;

	private Context mContext;
	private List<GameInfo> mIWawaGames;
	private List<ResolveInfo> mAndroidApps;
	private GameManager mGameManager;
	/**
	 * When true, only game pages are counted and the empty-games message is not a clickable link.
	 */
	private boolean mLaunchFromIWawaHome;
	/** Cache of app icons */
	private AppIconCache mAppIconCache;
	/** Default app icon */
	private AppIcon mDefaultAppIcon;

	private class ViewHolder {
		public ImageView mIvAppIcon;
		public TextView mTxtAppName;
	}

	public IWawaGameBoxPagerAdapter(Context context, GameManager gameManager,
			int appNumPerPage, List<GameInfo> iWawaGames,
			List<ResolveInfo> androidApps) {
		mContext = context;
		mGameManager = gameManager;
		mAppNumPerPage = appNumPerPage;
		mIWawaGames = iWawaGames;
		mAndroidApps = androidApps;
		mDefaultAppIcon = new AppIcon(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.ic_default));
		mAppIconCache = new AppIconCache();
	}

	public void setLaunchFromIWawaHome(boolean launchFromIWawaHome) {
		mLaunchFromIWawaHome = launchFromIWawaHome;
	}

	public void setAppNumPerPage(int appNumPerPage) {
		mAppNumPerPage = appNumPerPage;
	}

	@Override
	public int getCount() {
		// Starts at 1 so an empty game list still gets one page, which shows the empty message.
		// Otherwise the division rounds up: 13 games at 6 per page gives (13 + 5) / 6 = 3 pages.
		int iWawaGamePageNum = 1;
		if (mIWawaGames.size() != 0) {
			iWawaGamePageNum = (mIWawaGames.size() + mAppNumPerPage - 1)
					/ mAppNumPerPage;
		}
		int androidAppPageNum = 0;
		if (mAndroidApps.size() != 0) {
			androidAppPageNum = (mAndroidApps.size() + mAppNumPerPage - 1)
					/ mAppNumPerPage;
		}
		// Android app pages are dropped entirely in this mode, even when mAndroidApps is
		// non-empty.
		if (mLaunchFromIWawaHome) {
			return iWawaGamePageNum;
		} else {
			return iWawaGamePageNum + androidAppPageNum;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		// Repeats the getCount arithmetic so that positions below this value map to game pages.
		int iWawaGamePageNum = 1;
		if (mIWawaGames.size() != 0) {
			iWawaGamePageNum = (mIWawaGames.size() + mAppNumPerPage - 1)
					/ mAppNumPerPage;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);

		// The empty layout is used only for page 0 when there are no games. Android app pages
		// always take the grid branch.
		if (mIWawaGames.size() == 0 && position == 0) {
			view = layoutInflater.inflate(R.layout.kidsbox_viewpager_item_empty,
					container, false);

			TextView tvMessage = (TextView) view.findViewById(R.id.txt_message);
			if (position == 0) {
				tvMessage.setText(R.string.to_download_iwawa_games);
			} else {
				tvMessage.setText(R.string.to_download_android_apps);
			}
			// The underline and click handler turn the message into a link to the download screen.
			if (!mLaunchFromIWawaHome) {
				tvMessage.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				final int index = position;
				tvMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent;
						if (index == 0) {
							intent = new Intent(mContext,
									IWawaGameActivity.class);
						} else {
							intent = new Intent(mContext, IWawaAppActivity.class);
						}
						mContext.startActivity(intent);
					}
				});
			}

			// The inflated view is also the key object returned to the pager. isViewFromObject
			// matches on this identity, and destroyItem removes the same view.
			container.addView(view);
		}

		else {
			List<Object> appData = new ArrayList<Object>();

			// Slices one page from the matching list. With 13 games at 6 per page, position 2
			// takes game 12 only, while position 3 becomes Android page 0 and takes apps 0 to 5.
			if (position < iWawaGamePageNum) {
				for (int i = 0, j = position * mAppNumPerPage; i < mAppNumPerPage
						&& j < mIWawaGames.size(); i++, j++) {
					appData.add(mIWawaGames.get(j));
				}
			} else {
				position -= iWawaGamePageNum;
				for (int i = 0, j = position * mAppNumPerPage; i < mAppNumPerPage
						&& j < mAndroidApps.size(); i++, j++) {
					appData.add(mAndroidApps.get(j));
				}
			}

			view = layoutInflater.inflate(R.layout.kidsbox_viewpager_item,
					container, false);
			final GridView grdv = (GridView) view.findViewById(R.id.grdv_apps);
			// Each page builds a fresh AppsAdapter over its slice. Only the icon cache is shared
			// between pages.
			grdv.setAdapter(new AppsAdapter(appData));

			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as changed makes notifyDataSetChanged rebuild all pages, so new
		// list contents or a new per-page count take effect.
		return POSITION_NONE;
	}

	private class AppsAdapter extends BaseAdapter {

		List<Object> mAppData;

		public AppsAdapter(List<Object> appData) {
			mAppData = appData;
		}

		@Override
		public int getCount() {
			return mAppData.size();
		}

		@Override
		public Object getItem(int position) {
			return mAppData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			View view;
			Bitmap icon = null;
			// The click listener is attached once per inflated cell. It reads the icon's tag at
			// click time, so a recycled cell launches whatever item was bound last.
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater
						.from(mContext);
				view = layoutInflater.inflate(R.layout.gridview_app_item,
						parent, false);

				holder = new ViewHolder();
				holder.mIvAppIcon = (ImageView) view
						.findViewById(R.id.iv_app_icon);
				holder.mIvAppIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String packageName = null;
						String type = null;

						Log.d("IWawaGame", "OK");
						Object tag = v.getTag();
						// A game that is not installed is ignored silently. A canGameRun result of
						// -1 shows the game-update toast, and 1 shows the app-update toast naming
						// this app. Both return before any use is recorded.
						if (tag instanceof GameInfo) {
							GameInfo gameInfo = (GameInfo) tag;
							packageName = gameInfo.getPackageName();
							type = "iwawa";
							if (!mGameManager.isGameInstalled(gameInfo
									.getPackageName())) {
								return;
							}
							int checkRet = BaseGamePlayerActivity.canGameRun(gameInfo.getUsesSdk()
									.getMinSdkVersion());
							if (checkRet == -1) {
								Toast.makeText(mContext, R.string.game_need_update,
										Toast.LENGTH_LONG).show();
								return;
							} else if (checkRet == 1) {

								String needUpdateTip = mContext.getString(
										R.string.app_need_update,
										mContext.getString(R.string.app_name));
								Toast.makeText(mContext, needUpdateTip,
										Toast.LENGTH_LONG).show();
								return;

							} else {
								try {
									// The game is started through an implicit action with its
									// GameInfo attached as an extra, rather than by naming a
									// component.
									Intent mainIntent = new Intent(
											IntentActions.ACTION_PLAY_GAME);
									mainIntent
											.addCategory(Intent.CATEGORY_DEFAULT);
									mainIntent
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mainIntent
											.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									mainIntent.putExtra(
											IntentExtras.EXTRA_GAME_INFO,
											gameInfo);
									mContext.startActivity(mainIntent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									return;
								}
							}
						} else if (tag instanceof ResolveInfo) {
							// An Android app is started by naming its exact launcher activity from
							// the ResolveInfo.
							packageName = ((ResolveInfo) tag).activityInfo.packageName;
							type = "android";
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							intent.setClassName(
									((ResolveInfo) tag).activityInfo.packageName,
									((ResolveInfo) tag).activityInfo.name);
							mContext.startActivity(intent);
						}

						// This is reached only after a launch of either kind of tag; an update
						// toast or a failed game launch records no run.
						AppUses uses = null;
						// The use record is looked up by package name and type together. If the
						// query fails or finds nothing, a new record is created, so the count
						// reported for it is 1.
						DbManager dbManager = DbHelper.getDbManager();
						try {
							uses = dbManager.selector(AppUses.class).where("packageName", "=", packageName).and("type", "=", type)
									.findFirst();
						} catch (DbException e) {
							e.printStackTrace();
						}
						if (uses == null) {
							uses = new AppUses();
							uses.setPackageName(packageName);
							uses.setType(type);
						}
						int count = uses.getCount() + 1;
						Map<String, String> values = new HashMap<String, String>();
						values.put(AnalyticsHelper.PARAM_PACKAGE, packageName);
						values.put(AnalyticsHelper.PARAM_COUNT, count + "");
						Locale locale = Locale.getDefault();
						values.put(AnalyticsHelper.PARAM_LANGUAGE, locale.getLanguage() + "-" + locale.getCountry());
						// The interval field holds the time of the last run in milliseconds, and 0
						// marks a record that has never run. For a run 90 minutes earlier,
						// 5,400,000 / 60000 gives "90Mins".
						if (uses.getInterval() == 0) {
							values.put(AnalyticsHelper.PARAM_INTERVAL, "First Run");
						} else {
							long intervalMinutes = (System.currentTimeMillis() - uses.getInterval()) / 60000;
							values.put(AnalyticsHelper.PARAM_INTERVAL, intervalMinutes + "Mins");
						}
						if (type.equals("iwawa")) {
							AnalyticsHelper.logEvent(mContext, AnalyticsHelper.EVENT_RUN_IWAWA_GAME, values);
						} else {
							AnalyticsHelper.logEvent(mContext, AnalyticsHelper.EVENT_RUN_ANDROID_APP, values);
						}
						
						// The count and timestamp are updated only after the event is logged, so
						// the event reports the previous run time and the next run measures from
						// now.
						uses.setCount(count);
						uses.setInterval(System.currentTimeMillis());
						
						try {
							dbManager.saveOrUpdate(uses);
						} catch (DbException e) {
							e.printStackTrace();
						}

					}
				});
				holder.mTxtAppName = (TextView) view
						.findViewById(R.id.txt_app_name);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Games are cached by package name. Android apps are cached by package plus activity
			// name, so two launcher activities in one package keep separate icons. A bitmap is
			// loaded only on a cache miss.
			String cacheKey = null;
			AppIcon appIcon = null;
			Object app = mAppData.get(position);
			if (app instanceof GameInfo) {
				cacheKey = ((GameInfo) app).getPackageName();
				appIcon = mAppIconCache.get(cacheKey);
				if (appIcon == null) {
					icon = ((GameInfo) app).loadIconForDensity("xxhdpi");
				}
				holder.mTxtAppName
						.setText(((GameInfo) app).loadLabel(mContext));
			} else if (app instanceof ResolveInfo) {
				PackageManager pm = mContext.getPackageManager();
				cacheKey = ((ResolveInfo) app).activityInfo.packageName + "/"
						+ ((ResolveInfo) app).activityInfo.name;
				appIcon = mAppIconCache.get(cacheKey);
				if (appIcon == null) {
					Drawable ic = Utils.getAppIcon(mContext,
							(ResolveInfo) app, DisplayMetrics.DENSITY_XXHIGH);
					icon = Utils.drawableToBitmap(ic);
				}
				holder.mTxtAppName.setText(((ResolveInfo) app).loadLabel(pm));
			}

			Drawable drawable = null;
			if (appIcon != null) {
				drawable = appIcon.getDrawable(mContext);
			} else if (icon != null) {
				// A new icon enters the cache only when both of its bitmaps exist, because
				// getDrawable returns null otherwise.
				appIcon = new AppIcon(icon);
				drawable = appIcon.getDrawable(mContext);
				if (drawable != null)
					mAppIconCache.put(cacheKey, appIcon);
			}

			// Covers items with no loadable icon, and items whose AppIcon could not produce a
			// drawable.
			if (drawable == null) {
				drawable = mDefaultAppIcon.getDrawable(mContext);
			}

			holder.mIvAppIcon.setImageDrawable(drawable);
			// The tag carries the GameInfo or ResolveInfo that the click listener uses to launch
			// this item.
			holder.mIvAppIcon.setTag(app);

			return view;

		}

	}

	/**
	 * Capacity is measured in bytes, 6 × 1024 × 1024 = 6,291,456, because sizeOf returns the
	 * bitmaps' byte counts. Least recently used icons are evicted first.
	 */
	private class AppIconCache extends LruCache<String, AppIcon> {

		public AppIconCache() {
			super(6 * 1024 * 1024);
		}

		@Override
		protected int sizeOf(String key, AppIcon value) {
			return value.getSize();
		}
	}

	private class AppIcon {
		/** The transparent margin around the app icon */
		private static final int ICON_GLOW_MARGIN = 8;
		/** The glow radius of the app icon */
		private static final int ICON_GLOW_RADIUS = 12;
		/** The glow color of the app icon */
		private static final int ICON_GLOW_COLOR = 0x7f000000;
		/** Normal icon */
		private Bitmap mIcon;
		/** Pressed icon */
		private Bitmap mPressedIcon;

		/**
		 * The normal bitmap is padded by the glow margin on every side, presumably so it lines up
		 * with the glowing pressed image. A 192×192 icon becomes 208×208, or 173,056 bytes at
		 * ARGB_8888. A null icon leaves both bitmaps null.
		 */
		public AppIcon(Bitmap icon) {
			if (icon != null) {
				mIcon = Bitmap.createBitmap(icon.getWidth()
						+ ICON_GLOW_MARGIN * 2, icon.getHeight()
						+ ICON_GLOW_MARGIN * 2, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mIcon);
				canvas.drawBitmap(icon, ICON_GLOW_MARGIN,
						ICON_GLOW_MARGIN, null);

				mPressedIcon = Utils.highlightImage(icon, ICON_GLOW_MARGIN,
						ICON_GLOW_RADIUS, ICON_GLOW_COLOR);
			}
		}

		/**
		 * Reports the combined byte count of both bitmaps. This is what the cache charges against
		 * its 6 MiB limit.
		 */
		public int getSize() {
			int size = 0;
			if (mIcon != null) {
				size += mIcon.getByteCount();
			}
			if (mPressedIcon != null) {
				size += mPressedIcon.getByteCount();
			}
			return size;
		}

		public StateListDrawable getDrawable(Context context) {
			StateListDrawable drawable = null;

			// The pressed state is added before the wildcard. The drawable uses the first matching
			// state, and the wildcard matches every state, so in the reverse order the pressed
			// glow would never show.
			if (mIcon != null && mPressedIcon != null) {
				drawable = new StateListDrawable();
				drawable.addState(new int[] { android.R.attr.state_pressed },
						new BitmapDrawable(context.getResources(), mPressedIcon));
				drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(
						context.getResources(), mIcon));
			}

			return drawable;
		}
	}

}
