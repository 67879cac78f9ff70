/*
 * Stand-in for the Cocos2d-x engine's Java side (the engine is not rebuilt): only the members
 * this app calls. A plain Activity that shows the view onCreateView() returns and registers
 * itself with Cocos2dxHelper while it lives. No game engine runs.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.setActivity(this);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Cocos2dxHelper.getActivity() == this) {
            Cocos2dxHelper.setActivity(null);
        }
    }
}
