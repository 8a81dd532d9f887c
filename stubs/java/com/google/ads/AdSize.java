// Stand-in for the ad service's banner sizes.
package com.google.ads;

public class AdSize {
	/**
	 * BANNER carries no size here; the library's is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
