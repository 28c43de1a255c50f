package cc.zalroria.android;

import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.User;

import java.util.ArrayList;

/**
 * Interface that all CC GUI Activities should implement.
 */
public interface CCGui {

	/**
	 * Show progress bar.
	 */
	void showProgressBar();

	/**
	 * Hide progress bar.
	 */
	void hideProgressBar();

	/**
	 * Shows the next discourse with CC reply.
	 * 
	 * @param _reply
	 *            the reply
	 */
	void showCCReply(Discourse _reply);

	/**
	 * Shows Login form.
	 */
	void showLoginForm();

	/**
	 * Sets new user arriving from the Android API.
	 * 
	 * @param _newUser
	 *            the new user from android API.
	 */
	void onLogin(User _newUser);

	/**
	 * Handles logout.
	 */
	void onLogout();

	/**
	 * Handle custom triggers definedd by in the individual android
	 * implementations. If the trigger invalidates the current sentence from
	 * being sent to the server. Return false.
	 * 
	 * @param _sentence
	 *            the triggered sentence.
	 * @return true, if the sentence can go to the server to request the next
	 *         reply.
	 */
	boolean handleCustomTriggers(Sentence _sentence);

	/**
	 * Before showing the menu, ask every implementation of this interface if
	 * the menu can actually be shown.
	 * 
	 * @param _sentence
	 *            the sentence
	 */
	void beforeShowingCCMenu(Sentence _sentence);

	/**
	 * Deliver contextual facts onto the implementation specific GUI
	 * 
	 * @param content
	 *            the contextual fact sentences
	 */
	void showContextualFacts(ArrayList<Sentence> content);
}
