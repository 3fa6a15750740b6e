package com.elvalio.itelmobiledialer;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host setting: getParent() answers the real parent of an activity embedded in RootActivity. */
@Implements(Activity.class)
public class HostShadows extends ShadowActivity {
    @RealObject Activity self;

    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(self, "mParent");
    }
}
