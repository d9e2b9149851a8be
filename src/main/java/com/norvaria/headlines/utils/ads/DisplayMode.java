/*
 * Holds one process-wide display-mode integer, starting at MODE_DEFAULT; reset sets it to
 * MODE_NONE rather than back to the starting value.
 */
package com.norvaria.headlines.utils.ads;

public class DisplayMode {

	public static int MODE_NONE = 0;
	public static int MODE_DEFAULT = 1;
	public static int MODE_ALTERNATE = 2;
	
	private static DisplayMode instance = null;
	
	public static DisplayMode getInstance() {
		if (instance == null) {
			instance = new DisplayMode();
		}
		return instance;
	}
	
	public int mode = MODE_DEFAULT;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
	
	public void reset() {
		mode = MODE_NONE;
	}
}
