/*
 * Field-less event; its type alone is the signal it carries.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class TerminateGameEvent {


    public TerminateGameEvent() {
    }
}
