/*
 * Holds the security classification levels allowed for the user, derives the current level from
 * them and reports changes to one listener. The array-based setter builds a data object, and the
 * private setter stores it and recomputes the current level. The local enabled flag is true only
 * when at least one allowed level exists. The allowed list is read by position: the first entry is
 * the assigned level and the last is the lowest. Level changes from the user are sent to the VoIP
 * manager on a new thread, and incoming changes are only forwarded to the listener without
 * touching the stored current level.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;

import java.util.ArrayList;
import java.util.Arrays;

public class SecurityClassificationManager {

    private static final String TAG=Log.getTagClient(SecurityClassificationManager.class);
    private SecurityClassificationData securityClassificationData;
    /**
     * Starts empty and is recomputed each time data is stored through the private setter.
     */
    private String currentSecurityClassificationLevel = "";
    private SecurityClassificationEventListener classificationListener=null;
    /**
     * Local half of the enabled check; isSecurityClassificationEnabled also requires the
     * configuration switch.
     */
    private boolean isSecurityClassificationEnabled=false;

    public SecurityClassificationManager() {
    }

    public void setSecurityClassificationEventListener(SecurityClassificationEventListener listener){
        this.classificationListener=listener;
    }

    public void removeSecurityClassificationEventListener(){
        this.classificationListener=null;
    }

    /**
     * Return information if Security Classification is valid and enabled in the current configuration.
     */

    public boolean isSecurityClassificationEnabled(){
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        if(config != null){

        // Both switches must be on; a null configuration gives false.
        return config.isSecurityClassificationEnabled() && isSecurityClassificationEnabled;
        }
        return false;
    }

    public void setSecurityClassificationData(String[] allowedLevels, String overrideLevel) {

        SecurityClassificationData data = new SecurityClassificationData();
        // The array is copied into a new ArrayList, so the stored list does not share storage with
        // the caller's array.
        data.setAllowedLevels(new ArrayList<String>(Arrays.asList(allowedLevels)));
        data.setOverrideLevel(overrideLevel);
        setSecurityClassificationData(data);
        // An empty array disables the feature and the listener gets
        // onSecurityClassificationDisabled. For example {"A","B"} with no override gives current
        // level "A", enabled, and onSecurityClassificationUpdated.
        isSecurityClassificationEnabled = securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty();
        
        if(classificationListener != null){
            if(isSecurityClassificationEnabled) {
                classificationListener.onSecurityClassificationUpdated();
            } else {
                classificationListener.onSecurityClassificationDisabled();
            }
        }
    }

    /**
     * Notification about disabling Security Classification.
     */
    public void onSecurityClassificationDisabled() {
        // Replaces the stored data with a new default instance, which also recomputes the current
        // level from it.
        setSecurityClassificationData(new SecurityClassificationData());
        isSecurityClassificationEnabled = false;
        if (classificationListener != null) {
            classificationListener.onSecurityClassificationDisabled();
        }
    }

    /**
     * Notification about Security Classification indication failed
     */
    public void onSecurityClassificationIndicationFailed() {
        if (classificationListener != null) {
            classificationListener.onSecurityClassificationIndicationFailed();
         }
    }
    /**
     * Invoked when a change to the ongoing call security classification level is made.
     */

    public void inCallSecurityClassificationLevelModified(String newSecurityClassificationLevel){
        if(classificationListener!=null){
            // Only forwards the new level; currentSecurityClassificationLevel is not updated here.
            classificationListener.onSecurityClassificationLevelModified(newSecurityClassificationLevel);
        }
    }

    public String getAssignedSecurityClassificationLevel() {
        // Returns the first allowed level, or "" when there is no data or the list is empty.
        return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ?
                securityClassificationData.getAllowedLevels().get(0) : "";
    }

    public ArrayList<String> getAllowedSecurityClassificationLevels() {
        // Unlike the string getters, this returns null rather than an empty value when no levels
        // exist.
        return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ?
                securityClassificationData.getAllowedLevels() : null;
    }

    public String getLowestSecurityLevel() {
        // Returns the last allowed level, e.g. {"A","B","C"} gives "C", or "" when none exist.
        return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ?
                securityClassificationData.getAllowedLevels().get(securityClassificationData.getAllowedLevels().size()-1) : "";
    }

    public String getCurrentSecurityClassificationLevel(){
        return this.currentSecurityClassificationLevel;
    }

    /**
     * Sends in-call security classification level modification to be performed
     * on remote server and all involved parties of the call.
     */

    public void modifySecurityClassificationLevel(final String newSecurityClassificationLevel){

        // Skips an empty level or one equal to the current level (ignoring case), so a no-op
        // change sends nothing.
        if (TextUtils.isEmpty(newSecurityClassificationLevel)
          ||currentSecurityClassificationLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
            return;
        }

        //new thread should be started
        new Thread(){
            @Override
            public void run() {
            // Runs off the caller's thread; the stored current level is left unchanged by this
            // send.
            CallController.getInstance().getVoipManager()
                    .sendSecurityClassificationLevel(newSecurityClassificationLevel);
            }
        }.start();

    }

    private void setSecurityClassificationData(SecurityClassificationData securityClassificationData) {
        this.securityClassificationData = securityClassificationData;
        // Recomputed on every store so the current level always follows the stored data.
        this.currentSecurityClassificationLevel=getActualSecurityClassificationLevel();
    }

    private String getActualSecurityClassificationLevel() {
        // A non-empty override wins. For example, override "B" with allowed {"A","B"} gives "B",
        // while an empty override falls back to the first allowed level, "A".
        return securityClassificationData != null && !TextUtils.isEmpty(securityClassificationData.getOverrideLevel()) ?
                securityClassificationData.getOverrideLevel() : getAssignedSecurityClassificationLevel ();
    }

}
