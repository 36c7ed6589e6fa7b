// Stand-in for FFmpegKit's ReturnCode: ffmpeg's exit status.
package com.arthenica.ffmpegkit;

public class ReturnCode {

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode code) {
        return code != null && code.value == 0;
    }
}
