/*
 * Intent action strings that ask for a game to be played or killed.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.constants;

public interface IntentActions {
    String ACTION_PLAY_GAME = "senca.iwawagame.intent.action.PLAY_GAME";
    String ACTION_KILL_GAME = "senca.iwawagame.intent.action.KILL_GAME";
}
