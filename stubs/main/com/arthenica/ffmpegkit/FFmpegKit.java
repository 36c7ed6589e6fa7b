// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here and whose native
// code runs on Android alone: execute hands the command on to Debian's ffmpeg and waits for it.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {

    // An argument is a double-quoted run, with \" for a quote inside it, or a run without spaces.
    private static final Pattern ARGUMENT = Pattern.compile("\"((?:\\\\\"|[^\"])*)\"|(\\S+)");

    public static Session execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");

        Matcher m = ARGUMENT.matcher(command);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        }

        try {
            Process process = new ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();

            ReturnCode code = new ReturnCode(process.waitFor());
            return () -> code;
        } catch (Exception e) {
            throw new RuntimeException("ffmpeg could not run", e);
        }
    }
}
