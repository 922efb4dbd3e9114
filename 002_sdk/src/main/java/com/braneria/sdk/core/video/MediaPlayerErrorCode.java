package com.braneria.sdk.core.video;

import android.media.MediaPlayer;

/**
 * This enum provides a mapping from the integer values of android.media.MediaPlayer error codes to
 * an enum that maps those error codes to human-readable error codes
 */
enum MediaPlayerErrorCode {

    // TODO: add the non-standard codes that android adds that aren't just passing OS error codes like IO and NETWORK and TIMED OUT

    MEDIA_ERROR_UNKNOWN(MediaPlayer.MEDIA_ERROR_UNKNOWN),
    MEDIA_ERROR_SERVER_DIED(MediaPlayer.MEDIA_ERROR_SERVER_DIED),
    MEDIA_ERROR_IO(MediaPlayer.MEDIA_ERROR_IO),
    MEDIA_ERROR_MALFORMED(MediaPlayer.MEDIA_ERROR_MALFORMED),
    MEDIA_ERROR_UNSUPPORTED(MediaPlayer.MEDIA_ERROR_UNSUPPORTED),
    MEDIA_ERROR_TIMED_OUT(MediaPlayer.MEDIA_ERROR_TIMED_OUT),
    /**
     * toEnum returns this for any code not matched below, so name() always has a value.
     */
    UNEXPECTED(Integer.MIN_VALUE);

    final int code;

    private MediaPlayerErrorCode(int code) {
        this.code = code;
    }

    /**
     * Maps either the what or the extra code from onError. Never returns null. Codes outside the
     * listed constants, which extra often carries, come back as UNEXPECTED.
     */
    public static MediaPlayerErrorCode toEnum(int code) {
        MediaPlayerErrorCode result = UNEXPECTED;
        switch (code) {
            case MediaPlayer.MEDIA_ERROR_IO:
                result = MEDIA_ERROR_IO;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                result = MEDIA_ERROR_MALFORMED;
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                result = MEDIA_ERROR_SERVER_DIED;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                result = MEDIA_ERROR_TIMED_OUT;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                result = MEDIA_ERROR_UNKNOWN;
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                result = MEDIA_ERROR_UNSUPPORTED;
                break;
        }
        return result;
    }
}
