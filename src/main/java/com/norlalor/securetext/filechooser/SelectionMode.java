/*
 * Integer constants naming the two chooser modes, create and open.
 */
package com.norlalor.securetext.filechooser;

public class SelectionMode {
	public final static int MODE_CREATE = 0;
	public final static int MODE_OPEN = 1;
}
