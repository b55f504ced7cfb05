package com.calmetra.wmc.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;

public class AudioRecorderActivity extends BaseActivity {

    public AudioRecorderActivity() {
        TAG = "AudioRecorderActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so one is only added on
        // first creation.
        if (savedInstanceState == null) {
            setAudioRecorderFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the current fragment with one built from the activity's current intent.
        setAudioRecorderFragment();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // If fragment doesn't handle keyUp event, pass it to super.onKeyUp.
        BaseFragment fragment = getFragment();
        // Key-up goes to the fragment first. The default handling applies when there is no
        // fragment or the fragment returns false.
        return fragment != null && fragment.handleKeyUp(keyCode) ? true : super.onKeyUp(keyCode, event);
    }

    /**
     * Set new instance of the AudioRecorderFragment based on the triggered
     * intents action.
     */
    private void setAudioRecorderFragment() {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, AudioRecorderFragment.newInstance(getIntent())).commit();
    }

    /**
     * Get current AudioRecorderFragment instance.
     *
     * @return {@link AudioRecorderFragment} instance
     */
    private AudioRecorderFragment getFragment() {
        // Found by the same container id used in replace.
        return (AudioRecorderFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
