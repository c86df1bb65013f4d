package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void handWrittenIdsResolveToTheirNames() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("primary", ctx.getResources().getResourceEntryName(R.color.primary));
        assertEquals("scrim", ctx.getResources().getResourceEntryName(R.color.scrim));
        assertEquals("Theme.Daltelor", ctx.getResources().getResourceEntryName(R.style.Theme_Daltelor));
        assertEquals("activity_main", ctx.getResources().getResourceEntryName(R.layout.activity_main));
    }

    @Test
    public void mainActivityLaunches() {
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
