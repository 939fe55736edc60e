/*
 * Bare Cordova activity that does nothing beyond the standard CordovaActivity creation.
 */
package com.jalvitia.dev;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivityStub extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
