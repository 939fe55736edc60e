/*
 * A Runnable that, when run, asks the uploader to upload its stored files and report to the given
 * callback.
 */
package com.solmenix.core.recording;

import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;

class UploadTask implements Runnable
{
    final TripDataUploader uploader;
    final RemoteObjectCallback callback;

    UploadTask(TripDataUploader uploaderArg, RemoteObjectCallback callbackArg)
    {
        uploader = uploaderArg;
        callback = callbackArg;
    }

    @Override
    public void run()
    {
        uploader.uploadStoredFiles(callback);
    }
}
