package com.example.car_launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class MainActivityTest {
    @Test
    public void unknownMethodIsNotImplemented() {
        DartSide dart = new DartSide();
        assertEquals(true, dart.call("noSuchMethod", null).notImplemented);
    }
}
