/*
 * Base for backend factories that keeps the given context and gets a REST adapter from Common
 * using the application context.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import com.solmenix.core.Common;

public abstract class RemoteFactory {
    protected Context mContext;
    protected SIRLRestAdapter mRestAdapter;

    public RemoteFactory(Context context) {
        mContext = context;
        mRestAdapter = Common.getRestAdapter(context.getApplicationContext());
    }
}
