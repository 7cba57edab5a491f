package com.meldadex.meldadex;

import android.view.View;

/**
 * One row of the help list. The row view is inflated once from getLayout() and kept on the item.
 */
public abstract class HelpItem {
	private final int layout;
	private View view;

	public HelpItem(int layout, View view) {
		this.layout = layout;
		this.view = view;
	}

	public int getLayout() {
		return layout;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean hasValidView() {
		return view != null;
	}

	public abstract boolean isSection();
}
