/*
 * Stand-in for the Cocos2d-x engine's Java side (the engine is not rebuilt): only the members
 * this app calls. A GLSurfaceView with no renderer, so no GL thread is started; it keeps the
 * EGL config sizes asked for.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private int[] mEGLConfig;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
            int depthSize, int stencilSize) {
        super.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
        mEGLConfig = new int[] {redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    /** Red, green, blue, alpha, depth and stencil sizes last asked for, or null. */
    public int[] getEGLConfigSizes() {
        return mEGLConfig == null ? null : mEGLConfig.clone();
    }
}
