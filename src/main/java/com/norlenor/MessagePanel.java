package com.norlenor;

import javax.microedition.lcdui.Image;

/**
 * Toast-style alert that appears near the center of the form.
 *
 */
public final class MessagePanel extends LinearPanel {

	/**
	 * The main form.
	 */
	private MainView form;

	/**
	 * Panel placed below the title and the body.
	 */
	private LinearPanel textPanel;

	/**
	 * The duration the message will be displayed.
	 */
	int duration;

	/**
	 * Time at which the message expires.
	 */
	long deadline;

	/**
	 * The title.
	 */
	private TextInput titleInput;

	/**
	 * The text body.
	 */
	private TextInput bodyInput;

	/**
	 * Constructor for the message panel.
	 *
	 * @param form The main form.
	 * @param title The title text.
	 * @param text The body text.
	 * @param duration The duration this message is displayed.
	 */
	public MessagePanel(final MainView form, final String title, 
			final String text, final int duration) {

		super(1);

		this.form = form;
		this.duration = duration;

		final Image border = ImageResources.loadImage(147);

		titleInput = new TextInput(title);
		titleInput.setAlignment(48);
		titleInput.setFont(MainView.smallFont);
		titleInput.resetScroll();
		// The title takes a fixed 34-pixel strip and the body gets the rest of the border height,
		// so together they fill the background.
		titleInput.setSize(border.getWidth(), 34);

		bodyInput = new TextInput(text);
		bodyInput.setAlignment(48);
		bodyInput.setFont(MainView.defaultFont);
		bodyInput.resetScroll();
		bodyInput.setSize(border.getWidth(), border.getHeight() - 34);

		textPanel = new LinearPanel(2);

		canvas.addChild(titleInput);
		canvas.addChild(bodyInput);
		// This must follow creation of both inputs and textPanel, which setBackground sizes and
		// positions.
		setBackground(border);

		addChild(textPanel);
		// The text panel starts at the combined title and body heights, so it sits below both.
		textPanel.setPosition(0,
				titleInput.getHeight() + bodyInput.getHeight());
	} //MessagePanel()

	//Set background image and layout canvas, aligning childs
	public final void setBackground(final Image border) {

		if (border != null) {
			canvas.background = border;
			canvas.anchor = 0;

			// Set the size of the canvas in relation to the size of the background
			canvas.setWidth(border.getWidth());
			canvas.setHeight(border.getHeight());
			titleInput.setWidth(canvas.getWidth());
		}

		//Relocate canvas and center align all the childs
		canvas.setX((240 - canvas.getWidth()) / 2);
		canvas.setY((320 - canvas.getHeight()) / 2);
		titleInput.setX(canvas.getX() + (canvas.getWidth() - titleInput.getWidth()) / 2);
		titleInput.setY(canvas.getY());
		bodyInput.setX(canvas.getX() + (canvas.getWidth() - bodyInput.getWidth()) / 2);
		bodyInput.setY(titleInput.getY() + titleInput.getHeight());
		textPanel.setSize(canvas.getWidth(), 0);
	}

	/**
	 * Displays or hides the message panel on the main form.
	 */
	public final void setActive(final boolean active) {

		if (active) {
			form.alert = this;

			// The deadline is absolute, so calling setActive(true) again restarts the full
			// duration from now.
			deadline = System.currentTimeMillis() + duration;
		}
		else
			form.alert = null;

	}

} //MessagePanel
