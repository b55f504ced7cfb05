package com.calmetra.wmc.components;

/**
 * Emoticon selected listener interface
 */
public interface IEmoticonSelectedListener {
	/**
	 * The emoticon click event listener.
	 *
	 * @param emoticon Emoticon
	 */
	void onSelectEmo(Emoticon emoticon);
}
