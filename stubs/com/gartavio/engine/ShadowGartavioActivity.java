/*
 * Stands in for the native game engine (libapp.so), which is not part of this project: receives the
 * journey name that GartavioActivity hands to native code, and keeps what it received.
 */
package com.gartavio.engine;

import com.gartavio.common.GartavioActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GartavioActivity.class)
public class ShadowGartavioActivity extends ShadowNativeActivity {
    /** Each shareJourneyResult call, as "blockid:name". */
    public final List<String> sharedJourneys = new ArrayList<>();

    @Implementation
    protected void shareJourneyResult(int blockid, String result) {
        sharedJourneys.add(blockid + ":" + result);
    }
}
