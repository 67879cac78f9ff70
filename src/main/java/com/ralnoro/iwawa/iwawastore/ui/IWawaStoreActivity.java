/*
 * Shows a two-button menu and starts the game store or the app store for the button tapped. The
 * activity is the one click listener for both buttons.
 */
package com.ralnoro.iwawa.iwawastore.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawaapp.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;

/**
 * The box's download button opens this; it leads to the game store and the app store.
 */
public class IWawaStoreActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwawastore);
        findViewById(R.id.btn_game_store).setOnClickListener(this);
        findViewById(R.id.btn_app_store).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id, and a click from any other view does nothing.
        if (v.getId() == R.id.btn_game_store) {
            startActivity(new Intent(this, IWawaGameActivity.class));
        } else if (v.getId() == R.id.btn_app_store) {
            startActivity(new Intent(this, IWawaAppActivity.class));
        }
    }
}
