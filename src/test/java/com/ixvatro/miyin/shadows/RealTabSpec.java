package com.ixvatro.miyin.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabSpec (a fake) so the real TabSpec code runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
