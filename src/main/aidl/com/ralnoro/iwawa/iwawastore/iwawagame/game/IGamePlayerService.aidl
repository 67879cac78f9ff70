package com.ralnoro.iwawa.iwawastore.iwawagame.game;

// Served by GamePlayerService in the game player's process.
interface IGamePlayerService {
    int getPid();
    void finishGamePlayer();
    String getRunningGamePackage();
    String getRunningGamePath();
}
