package com.belnobex.loyaledge.model;

import android.graphics.Color;

import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    private static int color(String json) {
        return LocalPersistence.gson().fromJson(json, Program.class).getPrimaryColor();
    }

    @Test
    public void theBrandingColourIsParsedOrFallsBackToWhite() {
        assertEquals(0xFFFF0000, color("{\"color\":\"#FF0000\"}"));
        assertEquals(Color.WHITE, color("{\"color\":\"red-ish\"}"));
        assertEquals(Color.WHITE, color("{}"));
    }
}
