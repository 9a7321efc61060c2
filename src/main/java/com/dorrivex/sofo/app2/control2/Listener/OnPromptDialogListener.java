/*
 * Dialog click callback given a boolean ok flag and returning a boolean.
 */
package com.dorrivex.sofo.app2.control2.Listener;

public interface OnPromptDialogListener {

	public abstract boolean onDialogClick(boolean ok);

}
