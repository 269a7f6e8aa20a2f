/*
 * Callbacks for security classification changes; the level-modified callback also receives the new
 * level as a string.
 */
package com.belrito.android.common.module;

public interface SecurityClassificationEventListener {

    void onSecurityClassificationUpdated();

    void onSecurityClassificationDisabled();

    void onSecurityClassificationIndicationFailed();

    void onSecurityClassificationLevelModified(String newLevel);
}
