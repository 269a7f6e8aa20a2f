/*
 * Three static helpers. One strips font tags out of HTML text. One reads a raw resource into a
 * single string. One opens an email composer filled with a subject and body.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	
	/**
	 * Matches opening and closing font tags with any attributes, so "<font color=red>Hi</font>"
	 * becomes "Hi". The match is case-sensitive, so "<FONT>" is kept.
	 */
	private static final String regxpForFontTag = "</?font[^>]*>";
	@SuppressWarnings("javadoc")
	public static final String TAG = HtmlUtils.class.getSimpleName();

	public static String filterFont(String filterHtml)
	{
		Pattern pTags = Pattern.compile(regxpForFontTag);
		Matcher mTags = pTags.matcher(filterHtml);
	    StringBuffer sbPTag = new StringBuffer();      
	    boolean result = mTags.find();
	    // Each match is replaced with nothing, and appendTail then copies the text after the last
	    // match.
	    while(result) {
	    	mTags.appendReplacement(sbPTag, "");
	        result = mTags.find();
	     }
	    mTags.appendTail(sbPTag);	  
	    return sbPTag.toString();
	}
	
	/**
	 * Get data of Html Content with Resource ID
	 * 
	 * */
    public static String getHtmlContentData(Context c, int resourceId)
    {
        Resources res = c.getResources();
        InputStream is = res.openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
        StringBuilder sb = new StringBuilder();
        
        String line;
        boolean fail = false;

        try {
            // readLine drops line terminators and nothing is added back, so the lines "a" and "b"
            // come out as "ab".
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            fail = true;
        }
        finally
        {
        	try
        	{
                reader.close();
            }
            catch (IOException e)
            {
                // fail silent
			}
        }

        // On a read error the partly read text is discarded and null is returned.
        return fail ? null : sb.toString();
    }
    
    public static void sendEmail(Context context, String subject, String content) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setType("text/plain");
			// setData clears the type set just above, and the mailto: scheme limits the chooser to
			// apps that handle email.
			emailIntent.setData(Uri.parse("mailto:"));
			
			// Needed so the activity can be started from a context that is not an Activity.
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);	       
	        context.startActivity(emailIntent);
		} catch (Exception e) {	    	
			Log.e(TAG, "sendEmail Exception", e);
		}
		Log.d(TAG, "sendEmail Ended.");

	}
}
