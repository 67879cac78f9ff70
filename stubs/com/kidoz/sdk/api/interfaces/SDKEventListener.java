/*
 * Stand-in for the Kidoz ads SDK (not served by Maven Central): only the members this app calls.
 * Told how KidozSDK.initialize went.
 */
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {

    void onInitSuccess();

    void onInitError(String error);
}
