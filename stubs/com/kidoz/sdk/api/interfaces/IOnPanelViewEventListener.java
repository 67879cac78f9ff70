/*
 * Stand-in for the Kidoz ads SDK (not served by Maven Central): only the members this app calls.
 * Told about a PanelView's state.
 */
package com.kidoz.sdk.api.interfaces;

public interface IOnPanelViewEventListener {

    void onPanelViewCollapsed();

    void onPanelViewExpanded();

    void onPanelReady();
}
