package com.jalvitia.dev;

import android.app.Activity;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The program's start under Robolectric, its host here: {@code mvn -q test -Dtest=Start}.
 * It starts the activity and prints the launch URL that the activity read from config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivityStub.class).setup().get();
        System.out.println("launch URL: " + launchUrl(activity));
    }

    static String launchUrl(Activity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("launchUrl");
        field.setAccessible(true);
        return (String) field.get(activity);
    }
}
