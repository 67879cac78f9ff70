package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import org.xutils.common.Callback;

/**
 * A download progress callback that can also cancel its request.
 */
public abstract class RequestCallback<T> implements Callback.ProgressCallback<T> {

    public abstract void cancel();

    public abstract boolean isCancelled();
}
