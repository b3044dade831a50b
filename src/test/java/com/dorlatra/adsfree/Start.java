package com.dorlatra.adsfree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host (README): Robolectric launches MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println("MainActivity loads " + MainActivityTest.lastUrl(MainActivityTest.launch()));
    }
}
