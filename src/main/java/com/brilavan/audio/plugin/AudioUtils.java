/*
 * Creates new empty audio files, each under a unique generated name in the app's private files
 * directory.
 */
package com.brilavan.audio.plugin;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * 在应用自己的存储目录下新建一个空的音频文件
     *
     * @param suffix 文件后缀，如 ".m4a"
     */
    public static File createAudioFile(Activity activity, String suffix) throws IOException {
        // createTempFile builds the name as "audio_", a random part and the suffix; a null suffix
        // gives ".tmp".
        return File.createTempFile("audio_", suffix, activity.getFilesDir());
    }
}
