package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * A row of buttons, right-aligned in the order they are added.
 */
public class KMHorizontalButtonPanel extends JPanel {

	public KMHorizontalButtonPanel() {
		// Leaves 5 pixels between buttons and no gap above or below.
		super(new FlowLayout(FlowLayout.RIGHT, 5, 0));
	}

	/**
	 * Gives every button the size of the largest one.
	 */
	public void equalizeButtons() {
		// Call after every button is added; a button added later keeps its own size, and the fixed
		// sizes no longer follow text changes.
		Dimension size = new Dimension(0, 0);
		Component[] buttons = getComponents();
		for (int i = 0; i < buttons.length; i++) {
			Dimension preferred = buttons[i].getPreferredSize();
			size.width = Math.max(size.width, preferred.width);
			size.height = Math.max(size.height, preferred.height);
		}
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setPreferredSize(size);
		}
	}
}
