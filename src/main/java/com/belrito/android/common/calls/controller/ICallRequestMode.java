package com.belrito.android.common.calls.controller;

/**
 * The number chooser's mode, as ICallController.getChooserMode returns it. The first commit reads
 * none of its members.
 */
public interface ICallRequestMode {
}
