package com.belrito.android.common.activity;

/**
 * One choice of a SpinnerListAdapter list; the checked one is the choice in use.
 */
public class SpinnerListItem {

    private final String text;
    private boolean checked;

    public SpinnerListItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
