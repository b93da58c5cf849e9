// Stand-in for com.pili.pldroid.streaming.CameraStreamingManager (Pili streaming SDK): the SDK is not
// served by any registry, and the camera and encoder it drives are a device. Nothing is captured or
// sent: the manager only walks through the states its callers wait for (READY after prepare,
// STREAMING after startStreaming, SHUTDOWN after stopStreaming, CAMERA_SWITCHED after switchCamera)
// and reports them to the listener set at delivery time, on the main looper.
package com.pili.pldroid.streaming;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.util.List;

public class CameraStreamingManager {

    public enum EncodingType {
        SW_VIDEO_WITH_SW_AUDIO_CODEC,
        HW_VIDEO_WITH_HW_AUDIO_CODEC
    }

    /**
     * State codes passed to StreamingStateListener.onStateChanged.
     */
    public static class STATE {
        public static final int READY = 1;
        public static final int STREAMING = 3;
        public static final int SHUTDOWN = 4;
        /** The extra is the new camera id, as an Integer. */
        public static final int CAMERA_SWITCHED = 7;
        // The stream dropped. This stand-in has no connection, so it never reports these.
        public static final int IOERROR = 5;
        public static final int DISCONNECTED = 9;
        public static final int CONNECTION_TIMEOUT = 14;
    }

    public interface StreamingStateListener {
        void onStateChanged(int state, Object extra);

        boolean onStateHandled(int state, Object extra);
    }

    public interface StreamingSessionListener {
        boolean onRecordAudioFailedHandled(int code);

        boolean onRestartStreamingHandled(int code);

        Camera.Size onPreviewSizeSelected(List<Camera.Size> list);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private StreamingStateListener _stateListener;
    private StreamingSessionListener _sessionListener;
    private CameraStreamingSetting _setting;
    private StreamingProfile _profile;

    private volatile boolean _prepared;
    private volatile boolean _streaming;
    private boolean _lightOn;

    public CameraStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView glSurfaceView, EncodingType encodingType) {
    }

    public boolean prepare(CameraStreamingSetting setting, StreamingProfile profile) {
        _setting = setting != null ? setting : new CameraStreamingSetting();
        _profile = profile;
        _prepared = true;
        notifyState(STATE.READY, null);
        return true;
    }

    public boolean onPrepare(CameraStreamingSetting setting, StreamingProfile profile) {
        return prepare(setting, profile);
    }

    /**
     * Opens the camera preview; there is none on a JVM.
     */
    public void resume() {
    }

    public void onResume() {
        resume();
    }

    /**
     * Closes the camera preview; there is none on a JVM.
     */
    public void pause() {
    }

    public void onPause() {
        pause();
    }

    /**
     * Stops everything: no state is reported after this call.
     */
    public void destroy() {
        _prepared = false;
        _streaming = false;
        _handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        destroy();
    }

    public void setStreamingStateListener(StreamingStateListener listener) {
        _stateListener = listener;
    }

    public void setStreamingSessionListener(StreamingSessionListener listener) {
        _sessionListener = listener;
    }

    public void setNativeLoggingEnabled(boolean enabled) {
    }

    public void setStreamingProfile(StreamingProfile profile) {
        _profile = profile;
    }

    /**
     * The encoder would rotate its output here; there is nothing to rotate.
     */
    public void notifyActivityOrientationChanged() {
    }

    /**
     * May be called from any thread. Returns false before prepare or after destroy.
     */
    public boolean startStreaming() {
        if (!_prepared) {
            return false;
        }
        if (!_streaming) {
            _streaming = true;
            notifyState(STATE.STREAMING, null);
        }
        return true;
    }

    public boolean stopStreaming() {
        if (!_streaming) {
            return false;
        }
        _streaming = false;
        notifyState(STATE.SHUTDOWN, null);
        return true;
    }

    /**
     * Switches between the back and front camera and reports the new camera id.
     */
    public boolean switchCamera() {
        if (!_prepared) {
            return false;
        }
        int cameraId = (_setting.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        _setting.setCameraId(cameraId);
        notifyState(STATE.CAMERA_SWITCHED, Integer.valueOf(cameraId));
        return true;
    }

    public boolean turnLightOn() {
        _lightOn = true;
        return true;
    }

    public boolean turnLightOff() {
        _lightOn = false;
        return true;
    }

    private void notifyState(final int state, final Object extra) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_stateListener != null) {
                    _stateListener.onStateChanged(state, extra);
                }
            }
        });
    }
}
