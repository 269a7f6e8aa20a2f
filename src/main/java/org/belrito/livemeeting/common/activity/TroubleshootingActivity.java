/*
 * Hosts a troubleshooting fragment under a toolbar whose close icon acts as Back. onCreate places
 * the fragment in the content frame under its tag, onResume announces the toolbar title for
 * accessibility, and runtime permission results are handed to the fragment found again by that
 * tag.
 */
package org.belrito.livemeeting.common.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.AccessibilityUtils;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.fragment.TroubleshootingFragment;

/**
 * {@code TroubleshootingActivity} is a host for the {@link TroubleshootingFragment}
 */
public class TroubleshootingActivity extends AppCompatActivity {
    /**
     * Kept as a field so onResume can read its title for the accessibility announcement.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleshooting_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.troubleshooting_toolbar);
        TextView title = (TextView) findViewById(R.id.toolbar_textview);
        title.setText(R.string.troubleshooting);
        // The close drawable is tinted with the primary text color before it becomes the
        // navigation icon.
        toolbar.setNavigationIcon(SipUtils.generateReusableTintedDrawable(this, R.drawable.close, R.color.PrimaryText));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through normal Back handling, so it behaves the same as the system
                // Back key.
                onBackPressed();
            }
        });

        // onRequestPermissionsResult looks the fragment up by this tag.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment(), TroubleshootingFragment.FRAGMENT_TAG).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // findViewById can return null, in which case the announcement is skipped.
        if (null != toolbar) {
            AccessibilityUtils.announceForAccessibilityCompat(this, findViewById(android.R.id.content), toolbar.getTitle());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The lookup finds a fragment only while the one added in onCreate is attached under
        // FRAGMENT_TAG; the request code and both arrays are passed on unchanged.
        getFragmentManager().findFragmentByTag(TroubleshootingFragment.FRAGMENT_TAG)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
