/*
 * A preview container in full-show mode that holds a single OpenGL ES 2.0 surface. Both
 * constructors build the surface, and callers fetch it through getGlSurfaceView to draw into it.
 */
package br.com.seldato.lynxly.presentation.components;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pili.pldroid.streaming.widget.AspectFrameLayout;

public class CameraPreview extends AspectFrameLayout {

    private static final String TAG = "CameraPreview";

    private GLSurfaceView _glSurfaceView;

    public CameraPreview(Context context) {
        super(context);
        initSurface();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }

    private void initSurface() {
        setShowMode(SHOW_MODE.FULL);
        _glSurfaceView = new GLSurfaceView(getContext());
        // The client version has to be set before any renderer is attached, so callers set their
        // renderer only after construction.
        _glSurfaceView.setEGLContextClientVersion(2);

        addView(_glSurfaceView);
    }

    public GLSurfaceView getGlSurfaceView() {
        return _glSurfaceView;
    }

}
