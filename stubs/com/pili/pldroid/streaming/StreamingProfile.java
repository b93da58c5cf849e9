// Stand-in for com.pili.pldroid.streaming.StreamingProfile (Pili streaming SDK): the SDK is not served
// by any registry. Holds the encoding and stream settings its callers set; nothing is encoded on a JVM.
package com.pili.pldroid.streaming;

import org.json.JSONObject;

public class StreamingProfile {

    public enum ENCODING_ORIENTATION {
        LAND,
        PORT
    }

    public enum EncoderRCModes {
        QUALITY_PRIORITY,
        BITRATE_PRIORITY
    }

    public static class StreamStatusConfig {
        private final int _intervalSec;

        /**
         * The interval is only kept and no stream status is ever reported, unlike the SDK, which
         * reports status at this period.
         */
        public StreamStatusConfig(int intervalSec) {
            _intervalSec = intervalSec;
        }
    }

    public static class SendingBufferProfile {
        private final float _lowThreshold;
        private final float _highThreshold;
        private final float _durationLimit;
        private final long _lowThresholdTimeout;

        public SendingBufferProfile(float lowThreshold, float highThreshold, float durationLimit, long lowThresholdTimeout) {
            _lowThreshold = lowThreshold;
            _highThreshold = highThreshold;
            _durationLimit = durationLimit;
            _lowThresholdTimeout = lowThresholdTimeout;
        }
    }

    /**
     * The publishing target, as the JSON configuration the server gives for a broadcast.
     */
    public static class Stream {
        private final JSONObject _config;

        public Stream(JSONObject config) {
            _config = config;
        }
    }

    /**
     * None of these values is read back, so unlike the SDK, where they drive the encoder and the
     * publishing stream, no setter here changes any behaviour.
     */
    private int _videoQuality;
    private int _audioQuality;
    private int _encodingSizeLevel;
    private EncoderRCModes _encoderRCMode = EncoderRCModes.QUALITY_PRIORITY;
    private StreamStatusConfig _streamStatusConfig;
    private ENCODING_ORIENTATION _encodingOrientation = ENCODING_ORIENTATION.PORT;
    private SendingBufferProfile _sendingBufferProfile;
    private Stream _stream;

    public StreamingProfile setVideoQuality(int videoQuality) {
        _videoQuality = videoQuality;
        return this;
    }

    public StreamingProfile setAudioQuality(int audioQuality) {
        _audioQuality = audioQuality;
        return this;
    }

    public StreamingProfile setEncodingSizeLevel(int level) {
        _encodingSizeLevel = level;
        return this;
    }

    public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
        _encoderRCMode = mode;
        return this;
    }

    public StreamingProfile setStreamStatusConfig(StreamStatusConfig config) {
        _streamStatusConfig = config;
        return this;
    }

    public StreamingProfile setEncodingOrientation(ENCODING_ORIENTATION orientation) {
        _encodingOrientation = orientation;
        return this;
    }

    public StreamingProfile setSendingBufferProfile(SendingBufferProfile profile) {
        _sendingBufferProfile = profile;
        return this;
    }

    public StreamingProfile setStream(Stream stream) {
        _stream = stream;
        return this;
    }
}
