package com.belrito.android.common.calls.controller;

/**
 * The number chooser's mode, as ICallController.getChooserMode returns it. It has no members; its
 * toString names the mode.
 */
public interface ICallRequestMode {
}
