// Stand-in for com.pili.pldroid.player.widget.VideoView (Pili player SDK): the SDK is not served by
// any registry, and it decodes through native code. Nothing is fetched or decoded: after
// setVideoPath the view reports prepared, and once started, info 3 (rendering start) for that
// source; stopPlayback reports completion. The position follows the clock while playing, the
// duration is unknown (0). Callbacks run on the main looper and go to the listeners set at that time.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends FrameLayout implements IMediaController.MediaPlayerControl {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer _player = new IMediaPlayer() {
        @Override
        public long getCurrentPosition() {
            return VideoView.this.getCurrentPosition();
        }
    };

    private IMediaPlayer.OnPreparedListener _onPreparedListener;
    private IMediaPlayer.OnInfoListener _onInfoListener;
    private IMediaPlayer.OnCompletionListener _onCompletionListener;
    private IMediaPlayer.OnErrorListener _onErrorListener;
    private IMediaPlayer.OnVideoSizeChangedListener _onVideoSizeChangedListener;
    private IMediaController _mediaController;
    private AVOptions _options;

    private String _path;
    private boolean _prepared;
    private boolean _renderingReported;
    /** start was asked for and not undone by pause; kept across setVideoPath. */
    private boolean _startRequested;
    private volatile boolean _playing;
    private volatile long _position;
    private volatile long _playingSince;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAVOptions(AVOptions options) {
        _options = options;
    }

    /**
     * Drops the current source, including its pending callbacks, and prepares the new one.
     */
    public void setVideoPath(String path) {
        _handler.removeCallbacksAndMessages(null);
        _path = path;
        _prepared = false;
        _renderingReported = false;
        _playing = false;
        _position = 0;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _prepared = true;
                if (_onPreparedListener != null) {
                    _onPreparedListener.onPrepared(_player);
                }
                if (_startRequested) {
                    startPlaying();
                }
            }
        });
    }

    @Override
    public void start() {
        _startRequested = true;
        if (_prepared && !_playing) {
            startPlaying();
        }
    }

    @Override
    public void pause() {
        _startRequested = false;
        if (_playing) {
            _position = getCurrentPosition();
            _playing = false;
        }
    }

    /**
     * Ends the current source and reports completion if it was prepared.
     */
    public void stopPlayback() {
        _handler.removeCallbacksAndMessages(null);
        boolean wasPrepared = _prepared;
        _path = null;
        _prepared = false;
        _startRequested = false;
        _playing = false;
        _position = 0;
        if (wasPrepared) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_onCompletionListener != null) {
                        _onCompletionListener.onCompletion(_player);
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(long pos) {
        _position = pos;
        _playingSince = SystemClock.uptimeMillis();
    }

    @Override
    public long getCurrentPosition() {
        return _playing ? _position + (SystemClock.uptimeMillis() - _playingSince) : _position;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return _playing;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        _onPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        _onInfoListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        _onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        _onErrorListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        _onVideoSizeChangedListener = listener;
    }

    public void setMediaController(IMediaController controller) {
        _mediaController = controller;
        if (_mediaController != null) {
            _mediaController.setMediaPlayer(this);
            _mediaController.setAnchorView(this);
            _mediaController.setEnabled(_prepared);
        }
    }

    /**
     * A touch shows the controller, or hides it when it is showing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_mediaController != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (_mediaController.isShowing()) {
                _mediaController.hide();
            } else {
                _mediaController.show();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void startPlaying() {
        _playingSince = SystemClock.uptimeMillis();
        _playing = true;
        if (!_renderingReported) {
            _renderingReported = true;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_onInfoListener != null) {
                        _onInfoListener.onInfo(_player, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }
}
