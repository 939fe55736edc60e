package com.jalvitia.dev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheLaunchUrlOfConfigXml() throws Exception {
        MainActivityStub activity = Robolectric.buildActivity(MainActivityStub.class).setup().get();
        assertEquals("https://localhost/index.html", Start.launchUrl(activity));
    }
}
