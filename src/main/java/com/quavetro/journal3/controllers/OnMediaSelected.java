package com.quavetro.journal3.controllers;

import android.widget.AdapterView;

/**
 * Item selection listener that also reports and clears its current selection.
 */
public interface OnMediaSelected extends AdapterView.OnItemSelectedListener
{
	/**
	 * Return the current selection
	 * @return the current selection
	 */
	public int getSelection();
	
	/**
	 * Set the current selection to be none
	 */
	public void resetSelection();
}
