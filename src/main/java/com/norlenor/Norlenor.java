package com.norlenor;

import javax.microedition.midlet.MIDlet;

public final class Norlenor extends MIDlet {

	private NorlenorCanvas canvas = new NorlenorCanvas(this);

	// launching external applications on exit
	public boolean platformRequested = false;
	public String platformUrl = null;

	protected final void startApp() {

		// If the MIDlet has not already been initialized, then initialize it
		if (canvas == null) {
			canvas = new NorlenorCanvas(this);
		}

		NorlenorCanvas.resume();

	}

	protected final void pauseApp() {
		if (canvas != null) {
			canvas.pause();
		}
	}

	protected final void destroyApp(boolean unconditional) {

		// A conditional destroy request does nothing here, so the MIDlet keeps running.
		if (unconditional) {

			if (canvas != null) {

				// Release resources
				BluetoothManager.getInstance().stopServer();

				canvas.pause();

				canvas = null;
			}

			// The URL is opened only after the server and canvas are released, and a failure to
			// open it still lets the MIDlet end.
			if (platformRequested) {

				// ask the platform to open the requested URL
				try {
					platformRequest(platformUrl);
				} catch (Exception ex) {
				}

			}

			notifyDestroyed();
		}
	}

	public final void exit() {
		destroyApp(true);
	}

}
