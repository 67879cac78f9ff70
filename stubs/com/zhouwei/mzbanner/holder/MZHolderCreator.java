/*
 * Stand-in for the MZBannerView library (not served by Maven Central): only the members this
 * app calls. Makes one holder per banner page.
 */
package com.zhouwei.mzbanner.holder;

public interface MZHolderCreator<VH extends MZViewHolder> {

    VH createViewHolder();
}
