package com.belrito.android.common.activity;

/**
 * One row of a list shown in a dialog: its text, the command read back when it is tapped, whether
 * it can be tapped, and the view id its row gets (0 for none).
 */
public class DialogListItem {

	private final String text;
	private final int command;
	private final boolean enabled;
	private final int id;

	public DialogListItem(String text, int command) {
		this(text, command, true, 0);
	}

	public DialogListItem(String text, int command, boolean enabled, int id) {
		this.text = text;
		this.command = command;
		this.enabled = enabled;
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public int getCommand() {
		return command;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getId() {
		return id;
	}
}
