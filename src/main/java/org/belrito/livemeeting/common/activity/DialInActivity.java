package org.belrito.livemeeting.common.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.AccessibilityUtils;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;

/**
 * A screen for dialing an access number of the current meeting.<br>
 * It shows a list of locales for each the user can select.<br>
 * For each local selected the access numbers are populated in a list.<br>
 * On user choice, the native phone application is launched with the given access number.
 * It is also provided the meeting id (config id), meant to be used as a passcode
 *
 */
public class DialInActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView phonesListView;
    private Spinner countrySpinner;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dial_in_screen);

        // Toolbar init
        toolbar = (Toolbar) findViewById(R.id.dial_in_toolbar);
        ((TextView) findViewById(R.id.toolbar_textview)).setText(R.string.dial_in_title);
        toolbar.setNavigationIcon(
                SipUtils.generateReusableTintedDrawable(
                        this,
                        R.drawable.close,
                        R.color.PrimaryText));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();

        // Meeting is null, or Locales list is empty
        if (currentMeeting == null
                || currentMeeting.getPstnLocales().length == 0) {
            // There is nothing to dial without locales. The return keeps any view from being bound
            // to a null meeting.
            finish();

            return;
        }

        phonesListView = (ListView) findViewById(R.id.dial_in_list_view);
        phonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Builds "<access number>,<conf id>#". The comma is a dialer pause, so number
                // 5550100 with conf id 4321 dials "5550100,4321#" and sends the id as the passcode
                // after the pause.
                final String phoneNumber = phonesListView.getAdapter().getItem(position)
                        + "," + currentMeeting.getConfId() + "#";
                dialInViaPstn(DialInActivity.this, phoneNumber);
            }
        });

        final String[] pstnLocales = currentMeeting.getPstnLocales();
        countrySpinner = (Spinner) findViewById(R.id.dial_in_country_spinner);
        final ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(
                this,
                R.layout.dial_in_country_list_item,
                pstnLocales);
        countrySpinner.setAdapter(countriesAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A fresh adapter for each selection, so numbers from the previous locale never
                // remain.
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        DialInActivity.this,
                        R.layout.dial_in_phone_list_item);
                adapter.addAll(currentMeeting.getPstnNumbersForLocale(pstnLocales[position]));

                phonesListView.setAdapter(adapter);

                // Saves the chosen locale so the next visit preselects it through
                // getPstnDefaultSelection.
                currentMeeting.setPstnDefaultCountry(DialInActivity.this, pstnLocales[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing
            }
        });

        // This runs after the listener is registered, so the preselected locale fills the number
        // list and is saved again as the default.
        countrySpinner.setSelection(currentMeeting.getPstnDefaultSelection(this, pstnLocales));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Announce title to the user
        if (toolbar != null) {
            AccessibilityUtils.announceForAccessibilityCompat(
                    this,
                    findViewById(android.R.id.content),
                    toolbar.getTitle());
        }
    }

    /**
     * Sends the user to the native dialer application.
     * @param activity activity to start the intent from
     * @param phoneNumber number to load in the dialer
     */
    public static void dialInViaPstn(final Activity activity, final String phoneNumber) {
        // If there is a current meeting, remember the number and end the call
        if (MeetingsManager.getInstance().getCurrentMeeting() != null) {
            // The number (without the ",<conf id>#" after it) is stored and the meeting call ended
            // before the dialer starts. Without a current meeting neither happens and only the dialer is launched.
            LMSharedPreference.setDefaultNumber(phoneNumber.split(",")[0]);
            MeetingsManager.getInstance().endCall();
        }

        try {
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission. A missing
            // permission or missing dialer ends in the catch below. Uri.fromParts encodes the
            // number, so ',' and '#' reach the dialer instead of being read as URI syntax.
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null)));
        } catch (final ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.cannot_start_the_native_dialer_application, Toast.LENGTH_LONG).show();
        }
    }
}
