/*
 * On the first run recorded in Preferences, this background task hands each asset under "sound" to
 * Utils.storeTemporaryFile, after creating a sound folder in the app files directory. On every run
 * it then loads the twelve dialer key tones into the given SoundPool. Each returned sound ID is
 * stored in the caller's map, keyed by the key's character.
 */
package com.calmetra.wmc.calls.tasks;

import android.media.SoundPool;
import android.os.AsyncTask;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CallSoundsLoaderTask extends AsyncTask<HashMap<String, Integer>, Void, Void> {

    private SoundPool mSoundPool;

    /**
     * Constructor
     *
     * @param soundPool Sound pool for audio stream management.
     */
    public CallSoundsLoaderTask(SoundPool soundPool) {
        mSoundPool = soundPool;
    }

    @Override
    protected Void doInBackground(HashMap<String, Integer>... dialerKeyTones) {
        if (Preferences.isLoadSoundsFirstTime()) {
            loadCallSounds();
            // The flag is set whenever loadCallSounds returns, including after a listing or copy
            // error, so later runs skip the copy.
            Preferences.setLoadSoundsDone();
        }
        loadDialerKeySounds(mSoundPool, dialerKeyTones[0]);
        return null;
    }

    private void loadCallSounds() {
        ReportManagerAPI.debug(CallSoundsLoaderTask.class.getSimpleName(), "Loading call sounds");

        String[] files;
        try {
            files = WmcApplication.getContext().getAssets().list("sound");
            // With no listing there is nothing to copy, so the method returns before creating the
            // folder.
            if (files == null) return;
        } catch (IOException e) {
            ReportManagerAPI.error(CallSoundsLoaderTask.class.getSimpleName(), "Failed loading call sounds: " + e.getLocalizedMessage());
            return;
        }

        File file = new File(WmcApplication.getContext().getFilesDir().getAbsolutePath(), "sound");
        //noinspection ResultOfMethodCallIgnored
        file.mkdirs();

        for (String file_name : files) {
            // Each file gets its own try, so one failure is logged as a warning and the remaining
            // files are still attempted.
            try {
                Utils.storeTemporaryFile("sound/" + file_name, file_name, true);
            } catch (IOException e) {
                ReportManagerAPI.warn(CallSoundsLoaderTask.class.getSimpleName(), "Failed loading call sounds: " + e.getLocalizedMessage());
            }
        }
        ReportManagerAPI.debug(CallSoundsLoaderTask.class.getSimpleName(), "Call sounds successfully loaded");
    }

    private void loadDialerKeySounds(SoundPool soundPool, Map<String, Integer> sounds) {
        // SoundPool.load returns a sound ID at once while decoding continues asynchronously. The
        // map is filled on the background thread, so reads before the task finishes may miss keys.
        sounds.put("0", soundPool.load(COMLib.getContext(), R.raw.key_0, 1));
        sounds.put("1", soundPool.load(COMLib.getContext(), R.raw.key_1, 1));
        sounds.put("2", soundPool.load(COMLib.getContext(), R.raw.key_2, 1));
        sounds.put("3", soundPool.load(COMLib.getContext(), R.raw.key_3, 1));
        sounds.put("4", soundPool.load(COMLib.getContext(), R.raw.key_4, 1));
        sounds.put("5", soundPool.load(COMLib.getContext(), R.raw.key_5, 1));
        sounds.put("6", soundPool.load(COMLib.getContext(), R.raw.key_6, 1));
        sounds.put("7", soundPool.load(COMLib.getContext(), R.raw.key_7, 1));
        sounds.put("8", soundPool.load(COMLib.getContext(), R.raw.key_8, 1));
        sounds.put("9", soundPool.load(COMLib.getContext(), R.raw.key_9, 1));
        sounds.put("#", soundPool.load(COMLib.getContext(), R.raw.key_pound, 1));
        sounds.put("*", soundPool.load(COMLib.getContext(), R.raw.key_star, 1));
    }
}
