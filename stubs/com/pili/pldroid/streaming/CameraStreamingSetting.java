// Stand-in for com.pili.pldroid.streaming.CameraStreamingSetting (Pili streaming SDK): the SDK is not
// served by any registry. Holds the camera settings its callers set; there is no camera on a JVM.
package com.pili.pldroid.streaming;

import android.hardware.Camera;

public class CameraStreamingSetting {

    public enum PREVIEW_SIZE_LEVEL {
        SMALL,
        MEDIUM,
        LARGE
    }

    public enum PREVIEW_SIZE_RATIO {
        RATIO_4_3,
        RATIO_16_9
    }

    private int _cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Focus mode, recording hint and preview size are only stored and nothing reads them, so
     * unlike the SDK they never reach a camera.
     */
    private boolean _continuousFocusModeEnabled;
    private boolean _recordingHint = true;
    private PREVIEW_SIZE_LEVEL _prvSizeLevel = PREVIEW_SIZE_LEVEL.SMALL;
    private PREVIEW_SIZE_RATIO _prvSizeRatio = PREVIEW_SIZE_RATIO.RATIO_16_9;

    public CameraStreamingSetting setCameraId(int cameraId) {
        _cameraId = cameraId;
        return this;
    }

    public CameraStreamingSetting setContinuousFocusModeEnabled(boolean enabled) {
        _continuousFocusModeEnabled = enabled;
        return this;
    }

    public CameraStreamingSetting setRecordingHint(boolean recordingHint) {
        _recordingHint = recordingHint;
        return this;
    }

    public CameraStreamingSetting setCameraPrvSizeLevel(PREVIEW_SIZE_LEVEL level) {
        _prvSizeLevel = level;
        return this;
    }

    public CameraStreamingSetting setCameraPrvSizeRatio(PREVIEW_SIZE_RATIO ratio) {
        _prvSizeRatio = ratio;
        return this;
    }

    int getCameraId() {
        return _cameraId;
    }
}
