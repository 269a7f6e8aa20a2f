package org.belrito.livemeeting.common.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.HtmlUtils;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = AboutFragment.class.getSimpleName();

	private WebView webView;
	
	private TextView versionTextView;
	private TextView copyrightTextView;
	private TextView buildNumberTextView;

	private Button info;
	private Button legal;

	private View webLayout;
	private View infoLayout;
	private View topDotLine;
	private View bottomDotLine;

	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_fragment, container, false);
	}

	@Override
	public void onViewCreated(View parent, Bundle savedInstanceState) {
		super.onViewCreated(parent, savedInstanceState);

		toolbar = (Toolbar) parent.findViewById(R.id.aboutfragment_toolbar);
		initToolbar(toolbar);

		info = (Button) parent.findViewById(R.id.info);
		info.setOnClickListener(this);

		legal = (Button) parent.findViewById(R.id.legal);
		legal.setOnClickListener(this);

		infoLayout = parent.findViewById(R.id.infoView);
		webLayout = parent.findViewById(R.id.webViewLayout);

		topDotLine = parent.findViewById(R.id.topDotLine);
		// The dotted divider lines are decorative, so screen readers skip them.
		ViewCompat.setImportantForAccessibility(topDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		bottomDotLine = parent.findViewById(R.id.bottomDotLine);
		ViewCompat.setImportantForAccessibility(bottomDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		versionTextView = (TextView) parent.findViewById(R.id.version_name);
		versionTextView.setText(getVersionString());

		copyrightTextView = (TextView) parent.findViewById(R.id.copyright);
		copyrightTextView.setText(getCopyrightString());

		buildNumberTextView = (TextView) parent.findViewById(R.id.build_number);
		buildNumberTextView.setVisibility(View.GONE);

		webView = (WebView) parent.findViewById(R.id.legalWebView);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// The legal page is static HTML, so scripting and zoom are off and the page is scaled to
		// fit the view width.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		populateTextViewWithLink((TextView)parent.findViewById(R.id.terms_text_view), R.string.terms_link);
		populateTextViewWithLink((TextView)parent.findViewById(R.id.privacy_text_view), R.string.privacy_link);
		
		// Neither button starts selected, so this click runs the info branch of onClick and shows
		// the info panel with the web panel hidden; it has to come after every view is bound.
		info.performClick();
	}

	/**
	 * Makes a text view a tap target that opens the URL string from linkResId through ACTION_VIEW.
	 * Any exception from startActivity, for instance when no app can open the link, is swallowed,
	 * so the tap then does nothing.
	 */
	private void populateTextViewWithLink(TextView textView, final int linkResId) {
		
		textView.setClickable(true);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkResId)));
				try {
					startActivity(browserIntent);
				} catch (Exception ignored) {
				}
			}
		});
	}
	
	/**
	 * Appends a tablet or mobile label to the app version: version 3.1 on a phone becomes "3.1 ("
	 * plus the version_mobile text plus ")". That result is then the argument of the
	 * pre_about_mgs_version format string.
	 */
	private String getVersionString() {
		String version = ApplicationVersion.getApplicationVersion(getActivity());
		
		if (LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isTablet()) {
			version += " (" + getString(R.string.version_tablet) + ")";
		} else {
			version += " (" + getString(R.string.version_mobile) + ")";
		}
		
		String applicationVersionString = null;
		
		try {
			applicationVersionString = getString(R.string.pre_about_mgs_version, version);
		} catch (Exception e) {
			applicationVersionString = getString(R.string.pre_about_mgs_version);
		}
		
		return applicationVersionString;
	}
	
	private String getCopyrightString() {
		return getString(R.string.app_name_full) + '\n' + getString(R.string.app_copyright) + '\n' + getString(R.string.app_website);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.info:
				// Each branch acts only when its tab is not already selected, so repeated taps
				// neither reload the page nor toggle views again.
				if (!info.isSelected()) {
					info.setSelected(true);
					legal.setSelected(false);
					infoLayout.setVisibility(View.VISIBLE);
					webLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.legal:
				if (!legal.isSelected()) {
					// The base URL points at the app's raw resources, so relative references
					// inside the legal HTML resolve there; the HTML is read and loaded again on
					// every entry to this tab.
					webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(), R.raw.legal), "text/html", null, null);
					info.setSelected(false);
					legal.setSelected(true);
					infoLayout.setVisibility(View.GONE);
					webLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// toolbar is set only once the view exists; before that there is nothing to announce.
		if (toolbar != null) {
			AccessibilityUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
		}
	}
	
	private void initToolbar(Toolbar toolbar) {
		toolbar.setVisibility(View.VISIBLE);

		String title = String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name));

		TextView toolbartext = (TextView) toolbar.findViewById(R.id.toolbar_textview);
		toolbartext.setText(title);
		// toolbar was already assigned in onViewCreated, so updateToolbar also prepares this
		// toolbar's menu.
		updateToolbar();
		toolbar.setNavigationIcon(SipUtils.generateReusableTintedDrawable(getContext(), R.drawable.close, R.color.PrimaryText));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Asks the activity to rebuild its options menu only while the fragment is attached, then runs
	 * onPrepareOptionsMenu against the toolbar's own menu.
	 */
	public void updateToolbar() {
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu((toolbar.getMenu()));
		}
	}

}
