package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;
import java.awt.Frame;

/**
 * AWT helpers of the key manager's windows.
 */
public class KMAWTUtil {

	/**
	 * Returns the frame that holds the component, or null when it sits in none.
	 */
	public static Frame getFrame(Component component) {
		// The component itself is returned when it is already a Frame.
		while (component != null && !(component instanceof Frame)) {
			component = component.getParent();
		}
		return (Frame) component;
	}
}
