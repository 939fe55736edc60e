/*
 * Base for camera wrappers: most methods are defaults that do nothing or return false, 0 or -1,
 * and static helpers answer questions about whichever wrapper is current. The current wrapper sits
 * in the static mThis, read through get(), and release() closes it and clears that reference.
 * Listeners are kept in a synchronized list shared by add and remove. useCamera2 and
 * getCameraOrientation both read get(), so their answers depend on which wrapper is current.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraWrapperBase
{
    /**
     * Static, so one value is shared by every wrapper instance.
     */
    static  int                         mPreviewFormat;

    enum FocusState { Inactive, Focusing, Focused, Unfocused }


    FocusState mFocusState;

    CameraHelper mCameraHelperObject;

    @SuppressWarnings("WeakerAccess")
    public void setCameraObject(CameraHelper CameraHelperObject)
    {
        mCameraHelperObject = CameraHelperObject;
    }

    public CameraHelper getCameraObject ()
    {
        return mCameraHelperObject;
    }

    /**
     * Current wrapper returned by get(); after release() get() returns null until it is assigned
     * again.
     */
    static CameraWrapperBase mThis;

    public static  CameraWrapperBase get() { return mThis; }

    /**
     * Returns null here and does not assign mThis.
     */
    protected static CameraWrapperBase create   (Context context)
    {
        return null;
    }

    void release()
    {
        // close runs before mThis is cleared, so it still sees the current wrapper.
        close        (null);
        mThis  =    null;
    }

    public boolean isFocusing() { return mFocusState == FocusState.Focusing; }


    /**
     * The list is synchronized, and add and remove also lock it explicitly; any code that iterates
     * it must hold the same lock.
     */
    final List<CameraNotify>   mCameraListeners    =   Collections.synchronizedList(new ArrayList<CameraNotify>());

    /**
     * Static, so setPreviewSize on any instance changes what getPreviewSizeAsPoint returns on all
     * of them.
     */
    static Point            mPreviewSize;

    SurfaceTexture          mSurfaceTexture;
    Handler mUIHandler = null;


    protected           void    onError(Throwable e, CameraHelper.CameraError action){}

    protected boolean startPreview()
    {
        return (false);
    }

    protected void stopPreview()
    {

    }

    public void close(String strAction)
    {

    }

    public void  setCameraListener(CameraNotify listener)
    {
        synchronized (mCameraListeners)
        {
            mCameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraNotify listener)
    {
        synchronized (mCameraListeners)
        {
            mCameraListeners.remove(listener);
        }
    }

    /**
     * Kept only to forward to triggerCenterFocus.
     */
    @Deprecated
    public void TriggerCenterFocus()
    {
        triggerCenterFocus();
    }

    public void triggerCenterFocus()
    {

    }

    @Deprecated
    public void TriggerAutoFocus()
    {
        triggerAutoFocus();
    }

    public void triggerAutoFocus()
    {

    }

    public void setUIHandler(Handler rHandler)
    {
        mUIHandler  =   rHandler;
    }

    @SuppressWarnings("WeakerAccess")
    public  int     getPreviewFormat()
    {
        return  -1;
    }

    public static  boolean  useCamera2()
    {
        // True only when the current wrapper is a Camera2Wrapper and Camera2 can be used; with no
        // current wrapper, instanceof is false.
        return (get() instanceof Camera2Wrapper
                && isCamera2Available());
    }

    public static boolean isCamera2Available()
    {
        // && short-circuits, so canUseCamera2("0") is only called on Lollipop or later.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && Camera2Wrapper.canUseCamera2("0");
    }

    public static boolean haveCameraPermission()
    {
        return (ContextCompat.checkSelfPermission(SdkInitProvider.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public    int     getOrientation()
    {
        return  0;
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean isCamera2WrapperObject()
    {
        return false;
    }

    public   int     getSensorToDeviceRotation(int Rotation)
    {
        return  0;
    }

    public   int     getAdjustedRotation()
    {
        return  0;
    }

    public static int     getCameraOrientation()
    {
        CameraWrapperBase    this_camera_wrapper =   CameraWrapperBase.get();

        // With no current wrapper a fixed 90 is returned instead of an instance orientation.
        if (this_camera_wrapper != null)
        {
            return  this_camera_wrapper.getOrientation();
        }
        else
        {
            return  90;
        }
    }

    public Point getPreviewSizeAsPoint()
    {
        return  mPreviewSize;
    }

    protected void setPreviewSize(Point p)
    {
        mPreviewSize    =   p;
    }

    protected void  setSurfaceTexture(SurfaceTexture rSurfaceTexture)
    {
        mSurfaceTexture =   rSurfaceTexture;
    }

    boolean isCurrentTexture(SurfaceTexture rSurfaceTexture)
    {
        // Compares references, so an equal but different texture object gives false.
        return  mSurfaceTexture ==  rSurfaceTexture;
    }

    public boolean isTorchSupported()
    {
        return (false);
    }

    public void setTorch(boolean bTorchOn)
    {

    }

    public boolean isTorchOn()
    {
        return (false);
    }

    protected void onCameraClosed()
    {

    }
}
