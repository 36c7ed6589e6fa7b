// Stand-in for FFmpegKit's Session: what FFmpegKit.execute hands back once ffmpeg has ended.
package com.arthenica.ffmpegkit;

public interface Session {

    ReturnCode getReturnCode();
}
