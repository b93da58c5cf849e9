package br.com.seldato.lynxly.components;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pili.pldroid.streaming.widget.AspectFrameLayout;

/**
 * Frame that holds a GL surface for the camera preview, created by both constructors.
 */
public class CameraPreview extends AspectFrameLayout {
    private static final String TAG = "CameraPreview";
    private GLSurfaceView _glSurfaceView;

    public CameraPreview(Context context) {
        super(context);

        this.initSurface();
    }

    public CameraPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.initSurface();
    }

    /**
     * Generate and init surface view at the moment we create the object
     */
    private void initSurface() {
        // FULL show mode.
        setShowMode(AspectFrameLayout.SHOW_MODE.FULL);

        _glSurfaceView = new GLSurfaceView(getContext());
        // Requests an OpenGL ES 2.0 context. This must be set before a renderer is attached to the
        // view.
        _glSurfaceView.setEGLContextClientVersion(2);

        addView(_glSurfaceView);
    }

    /**
     * Getter for the private GL Surface
     * @return GL surface view
     */
    public GLSurfaceView getGlSurfaceView() {
        return _glSurfaceView;
    }
}
