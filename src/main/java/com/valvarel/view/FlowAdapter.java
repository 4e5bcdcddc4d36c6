/*
 * Gives a flow layout its item views, built by subclasses from a list, and keeps a set of selected
 * positions for package code to read and change. notifyDataChanged calls the listener that was
 * registered through the package-private setListener.
 */
package com.valvarel.view;

import android.view.View;

import java.util.HashSet;
import java.util.List;

public abstract class FlowAdapter<T> {

	private List<T> items;
	private HashSet<Integer> selectedPositions = new HashSet<Integer>();

	public FlowAdapter(List<T> items) {
		this.items = items;
	}

	public abstract View getView(FlowLayout parent, int position, T data);

	public T getItem(int position) {
		return items.get(position);
	}

	HashSet<Integer> getSelectedPositions() {
		return selectedPositions;
	}

	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	private DataChangedListener listener;

	interface DataChangedListener {
		public void onDataChanged();
	}

	void setListener(DataChangedListener listener) {
		this.listener = listener;
	}

	public void notifyDataChanged() {
		// A listener must be set before this is called, because it is invoked without a null
		// check.
		listener.onDataChanged();
	}
}
