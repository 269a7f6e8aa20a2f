package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.xsicore.XsiSettings;

/**
 * Controls the user's calls on other devices over XSI, through the XsiRequestManager the
 * controller was configured with.
 */
public class XsiCallManager {

    private final XsiRequestManager xsiRequestManager;

    public XsiCallManager(XsiRequestManager xsiRequestManager) {
        this.xsiRequestManager = xsiRequestManager;
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    /**
     * Whether one of the user's calls runs on another device. The calls are learned in
     * [xsi-call-control]; until then none is known, so a VoIP call is never refused for one.
     */
    public boolean hasCall() {
        return false;
    }

    /**
     * The XSI server and credentials for the VoIP client and the push registration, taken from
     * the controller's XSI manager.
     *
     * @return null when the controller has no XSI (the meeting app has none)
     */
    public static XsiSettings createXsiSettings() {
        CallController controller = CallController.getInstance();
        XsiCallManager manager = controller == null ? null : controller.getXsiCallManager();
        if (manager == null || manager.xsiRequestManager == null) {
            return null;
        }
        XsiRequestManager xsi = manager.xsiRequestManager;
        XsiSettings settings = new XsiSettings();
        settings.setDomain(xsi.getDomain());
        settings.setActionsPath(xsi.getActionsPath());
        settings.setUserName(xsi.getUsername());
        settings.setPassword(xsi.getPassword());
        // a token type other than -1 means the password is a token
        settings.setBearerToken(xsi.getTokenType() != -1);
        return settings;
    }
}
