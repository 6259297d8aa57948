package com.hp.concl.common;

/**
 * Text helpers shared by the Continentalclusters programs.
 */
public abstract class Text {

	/**
	 * Return a string of <code>n</code> copies of <code>c</code>, or an
	 * empty string when <code>n</code> is not positive.  Used to zero-pad
	 * times to a fixed width.
	 */
	public static String repeatChars(char c, int n) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < n; i++) {
			buffer.append(c);
		}
		return buffer.toString();
	}

}
