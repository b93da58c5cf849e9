// Stand-in for com.pili.pldroid.streaming.widget.AspectFrameLayout (Pili streaming SDK): the SDK is
// not served by any registry. A plain FrameLayout that keeps the show mode its callers set.
package com.pili.pldroid.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {

    public enum SHOW_MODE {
        REAL,
        FULL
    }

    private SHOW_MODE _showMode = SHOW_MODE.REAL;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(SHOW_MODE showMode) {
        _showMode = showMode;
    }
}
