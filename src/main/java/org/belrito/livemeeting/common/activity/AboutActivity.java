package org.belrito.livemeeting.common.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import org.belrito.livemeeting.common.fragment.AboutFragment;

/**
 * {@code AboutActivity} is a host for the {@link AboutFragment}, which brings its own toolbar.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AboutFragment(), AboutFragment.TAG).commit();
        }
    }
}
