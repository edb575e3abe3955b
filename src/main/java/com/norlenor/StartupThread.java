package com.norlenor;

/**
 * Loads the splash pictures in the background: the logo (image 156) and, when none is set yet,
 * the splash image 128 as the title.
 */
final class StartupThread extends Thread {

	public final void run() {
		if (SplashScreen.getLogoImage() == null) {
			SplashScreen.setLogoImage(ImageResources.loadImage(156));
		}
		if (SplashScreen.getTitleImage() == null) {
			SplashScreen.replaceTitleImage(ResourceLoader.loadDefaultImage());
		}
	}
}
