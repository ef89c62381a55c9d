/*
 * Calls a form builder makes to add field views, append the submit button and toggle progress.
 */
package de.ellazo.activities.mika.core;

public interface IMikaViewbuilderCaller {
	public abstract void addField(IMikaViewEntity field);
	public abstract void addSubmitButton();
	public abstract void showProgressDialog(boolean show);
}
