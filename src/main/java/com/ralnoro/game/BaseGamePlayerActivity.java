/*
 * Holds process-wide static state about the game being played: its package, path, entry file,
 * start function, language and a running flag. Other code reads this state through the static
 * getters without needing an activity instance. The activity lifecycle maintains two values:
 * onCreate records the device language, and onStart and onDestroy switch the running flag.
 * canGameRun separately checks a game's version code against the range that VersionCode allows.
 */
package com.ralnoro.game;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseGamePlayerActivity extends Cocos2dxActivity {
	/**
	 * Becomes true in onStart and false only in onDestroy, so it stays true while the activity is
	 * stopped but not yet destroyed.
	 */
	protected static boolean sIsGameRunning;
	
	protected static String sRunningGamePackageName;
	protected static String sGameStartFunction;
	protected static String sGameEntranceFile;
	protected static String sRunningGamePath;
	protected static String sLanguage;

	// -1: game is older than the supported minimum, 1: game is newer than this player, 0: game can run
	public static int canGameRun(int appVersionCode) {
		// Both bounds are inclusive: a code equal to the supported minimum or to the current
		// version returns 0.
		if (appVersionCode < VersionCode.getSupportedMinVersion()) {
			return -1;
		} else if (appVersionCode > VersionCode.getVersion()) {
			return 1;
		}
		
		return 0;
	}
	
	public static String getGameEntranceFile() {
		return sGameEntranceFile;
	}
	
	public static String getGameStartFunction() {
		return sGameStartFunction;
	}

	public static String getRunningGamePackageName() {
		return sRunningGamePackageName;
	}
	
	public static String getRunningGamePath() {
		return sRunningGamePath;
	}
	
	public static String getRunningLanguage() {
		// Falls back to "en" until setRunningLanguage has run, which normally happens in onCreate.
		return sLanguage == null ? "en" : sLanguage;
	}
	
	public static boolean isGameRunning() {
		return sIsGameRunning;
	}
	
	public static void setGameEntranceFile(String gameEntranceFile) {
		sGameEntranceFile = gameEntranceFile;
	}
	
	public static void setGameStartFunction(String function) {
		sGameStartFunction = function;
	}
	
	protected static void setRunningGamePackageName(String gamePackage) {
		sRunningGamePackageName = gamePackage;
	}
	
	protected static void setRunningGamePath(String gamePath) {
		sRunningGamePath = gamePath;
	}
	
	public static void setRunningLanguage(Context c) {
		Locale l = c.getResources().getConfiguration().locale;
		// Builds language-country, for example "en-US"; a locale with no country gives "zh-"
		// because getCountry returns an empty string.
		sLanguage = l.getLanguage() + "-" + l.getCountry();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setRunningLanguage(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		sIsGameRunning = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		sIsGameRunning = true;
	}
}
