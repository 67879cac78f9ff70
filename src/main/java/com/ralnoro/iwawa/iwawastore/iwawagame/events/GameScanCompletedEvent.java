/*
 * Field-less event; BaseFragment refreshes its download data when one arrives.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class GameScanCompletedEvent {
}
