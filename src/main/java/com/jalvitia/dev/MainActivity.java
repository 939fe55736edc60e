/*
 * Cordova host activity that loads the launch URL and passes login completion and permission
 * results on to the shared plugin held in fprPlugin. Both forwards do nothing while that field is
 * null, so the plugin only receives these callbacks once it has been stored there.
 */
package com.jalvitia.dev;

import android.os.Bundle;

import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.XtraError;

import com.jalvitia.shared.JalviTiaCordovaPlugin;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements IntegrationUtility.LoginResultListener {

    public JalviTiaCordovaPlugin fprPlugin = null;

    /** 
     * Called when the activity is first created. 
     * @param savedInstanceState 
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setTheme(R.style.Theme_AppCompat);
        
        Bundle extras = getIntent().getExtras();
        // When the activity is launched with the cdvStartInBackground extra, its task is moved
        // behind other apps right after creation. A missing extras bundle counts as false.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Load your application
        loadUrl(launchUrl);
    }

    @Override
    public void onLoginComplete() {
        if (this.fprPlugin != null) {
            this.fprPlugin.onXtraLoginComplete();
        }
    }

    @Override
    public void onError(XtraError error) {
        
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Cordova's own handling runs first, and then the plugin gets the same arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.fprPlugin != null) {
            this.fprPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
