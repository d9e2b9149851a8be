/*
 * A Handler base that holds its owner through a weak reference, so queued messages don't keep the
 * owner alive. Each message goes to handleOwnerMessage with the owner, or with null once the owner
 * has been collected; a null owner throws at construction.
 */
package com.norvaria.headlines.ztui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用
 */
public abstract class WeakHandler extends Handler {

    private WeakReference ownerRef = null;

    public WeakHandler(Object target) {
        // The no-argument super constructor binds the handler to the looper of the constructing
        // thread.
        super();

        if (target == null)
            throw new NullPointerException();

        ownerRef = new WeakReference(target);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        handleOwnerMessage(ownerRef.get(), msg);
    }

    protected abstract void handleOwnerMessage(Object target, Message msg);
}
