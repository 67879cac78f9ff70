/*
 * Binds each App in the list to one row. The icon loads through GlideApp, the name and description
 * are set as text, and taps on the get button are routed to the adapter's child-click callback for
 * the caller to handle.
 */
package com.ralnoro.iwawa.promotion.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralnoro.iwawa.promotion.loader.GlideApp;

import io.swagger.client.R;
import io.swagger.client.model.App;

import java.util.List;

public class RecommendedAppsAdapter extends BaseQuickAdapter<App, BaseViewHolder> {

    public RecommendedAppsAdapter(@LayoutRes int layoutResId, @Nullable List<App> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, App item) {
        ImageView ivIcon = helper.getView(R.id.iv_icon);
        // The placeholder shows until the icon arrives, so a recycled row does not keep showing
        // the previous app's icon while the new one loads.
        GlideApp.with(ivIcon.getContext()).load(item.getIconUrl()).placeholder(R.drawable.iwawa_promotion_ic_default).into(ivIcon);
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_description, item.getDescription());
        // Only registers the button; what a tap does is decided by whoever sets the adapter's
        // child-click listener.
        helper.addOnClickListener(R.id.btn_get);
    }
}
