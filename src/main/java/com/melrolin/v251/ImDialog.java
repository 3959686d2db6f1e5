package com.melrolin.v251;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;

/**
* The ImDialog class displays a window which contains client interface components.
*/
public class ImDialog extends Dialog {
	Frame parent;
	GridBagLayout layout;
	GridBagConstraints constraints;
/**
  * Adds the text as centered labels, breaking at newlines or at the first space after 40 characters.
  */
	final void addLabel(String text) {
		constraints.anchor = GridBagConstraints.CENTER;
		Label label;
		int r;
		do {
			r = text.indexOf('\n');
			if (r == -1) {
				// Newlines take priority. Otherwise the break is the first space at or after index
				// 40, and that space is dropped. A 60-character line with a space at 45 gives a
				// 45-character label and a 14-character label.
				r = text.indexOf(' ', 40);
			}
			if (r == -1) {
				label = new Label(text);
			} else {
				label = new Label(text.substring(0, r));
				text = text.substring(r + 1);
			}
			layout.setConstraints(label, constraints);
			add(label);
		} while (r != -1);
	}

	final void addComponent(Component component) {
		layout.setConstraints(component, constraints);
		add(component);
	}
/**
  * Adds a centered button with the given label.
  */
	final void addButton(String label) {
		// Short labels such as "OK" get 16 extra pixels of width. This is reset below, but the
		// insets and gridwidth set here stay for later components.
		if (label.length() <= 3) {
			constraints.ipadx = 16;
		}
		constraints.insets.left = 20;
		constraints.insets.right = 20;
		constraints.insets.bottom = 20;
		constraints.insets.top = 8;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.CENTER;
		addComponent(new Button(label));
		constraints.ipadx = 0;
	}

	final void addOkButton() {
		addButton("OK");
	}
/**
  * Constructs ImDialog object with frame owner and title.
  */
	public ImDialog(Frame parentFrame, String title) {
		super(parentFrame, title, true);
		parent = parentFrame;
		setBackground(Color.lightGray);
		layout = new GridBagLayout();
		setLayout(layout);
		constraints = new GridBagConstraints();
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = new Insets(16, 2, 8, 2);
		constraints.weightx = 1;
	}
/**
  * Closes the dialog on Enter, window close or a button press, passing button events on to the parent frame.
  */
	public final boolean handleEvent(Event e) {
		if (e.id == Event.KEY_PRESS && e.key == '\n') {
			if (e.target instanceof TextField) {
				// Enter in a text field is treated as pressing an OK button, so the parent
				// receives "OK" as the event argument.
				e.target = new Button("OK");
			}
			if (e.target instanceof Button) {
				e.arg = ((Button) e.target).getLabel();
				dispose();
				parent.postEvent(e);
			}
		} else if (e.id == Event.WINDOW_DESTROY) {
			dispose();
			return true;
		} else if (e.target instanceof Button && e.arg instanceof String
				&& e.arg != null) {
			parent.postEvent(e);
			dispose();
			return true;
		}
		return false;
	}
/**
  * Packs the dialog and shows it centered on the screen.
  */
	final void showCentered() {
		pack();
		Dimension screenSize =
		    Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle r = bounds();
		int y;
		// Centers the dialog and clamps to 0 when the dialog is larger than the screen.
		int x = (screenSize.width - r.width) / 2;
		if (x < 0) {
			x = 0;
		}
		y = (screenSize.height - r.height) / 2;
		if (y < 0) {
			y = 0;
		}
		move(x, y);
		show(true);
	}
}
