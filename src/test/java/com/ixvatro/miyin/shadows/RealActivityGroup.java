package com.ixvatro.miyin.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces Robolectric's ShadowActivityGroup (a fake) so the real ActivityGroup code runs. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {}
