/*
 * Intent extra keys for passing game info and a game's package name.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.constants;

public interface IntentExtras {
    String EXTRA_GAME_INFO = "senca.iwawagame.intent.extra.GAME_INFO";
    String EXTRA_GAME_PACKAGE = "senca.iwawagame.intent.extra.GAME_PACKAGE";
}
