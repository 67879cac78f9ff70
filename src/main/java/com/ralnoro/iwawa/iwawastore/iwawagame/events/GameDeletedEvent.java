/*
 * Immutable event that carries only the package name of a game.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class GameDeletedEvent {
    public final String gamePackage;

    public GameDeletedEvent(String gamePackage) {
        this.gamePackage = gamePackage;
    }
}
