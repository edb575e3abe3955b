/*
 * Holds splash screen state and draws it. paintSplash draws a 240 by 320 white page centred on the
 * canvas with logo, title, version and loading text, plus a progress bar when a listener was
 * given. update advances a time counter by stepSize whenever the clock passes startTime plus the
 * counter. It then recomputes percent and sends splash_bar_progressed or splash_timeout
 * notifications. Before finish, percent follows elapsed against duration. After finish it follows
 * the image cache size against 27, and the timeout also waits for ImageResources.initialized.
 */
package com.norlenor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	private int duration;
	private long stepSize;
	private int elapsed;
	private int percent;
	private EventListener listener;
	private boolean active;
	private static Image logoImage;
	private static Image titleImage;
	private static String versionText;
	private static String loadingText;
	private boolean hasListener;
	private int barWidth;
	private int barHeight;
	private int barX;
	private long startTime;
	private static final int offsetX;
	private static final int offsetY;
	private boolean finishing;

	public final void finish()
	{
		finishing = true;
	}

	public static void setTitleImage(Image image)
	{
		titleImage = image;
	}

	public static void setLoadingText(String text)
	{
		loadingText = text;
	}

	public final void restart()
	{
		percent = 0;
		// percent is zeroed first, so this check reduces to active.
		if (active && percent == 0)
		{
			startTime = System.currentTimeMillis();
			elapsed = 0;
		}
	}

	public SplashScreen(int dur, int step, EventListener eventListener)
	{
		active = false;
		percent = 0;
		startTime = -1L;
		finishing = false;
		hasListener = false;
		listener = eventListener;
		hasListener = listener != null;
		stepSize = step;
		elapsed = 0;
		duration = dur;
		if (hasListener)
		{
			barX = 36;
			barWidth = 168;
			barHeight = 24;
		}
		(new StartupThread()).start();
	}

	public final void setActive(boolean value)
	{
		active = value;
		if (active)
		{
			startTime = System.currentTimeMillis();
		} else
		{
			startTime = -1L;
		}
	}

	public final void paintSplash(Graphics g)
	{
		if (!active)
		{
			return;
		}
		// The fixed layout is centred by translating, and the border is filled black first.
		// Example: a 320-wide canvas gives offsetX 40.
		if (offsetX != 0 || offsetY != 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameApp.canvas.getWidth(), GameApp.canvas.getHeight());
			DrawUtils.translateGraphics(g, offsetX, offsetY);
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		int y = 160;
		if (logoImage != null)
			DrawUtils.drawImageRegion(g, logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0, 120, y, Graphics.VCENTER | Graphics.HCENTER);
		if (titleImage != null)
		{
			DrawUtils.drawImageRegion(g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, 120, y, Graphics.VCENTER | Graphics.HCENTER);
			// The next line starts half the title height plus 8 below the centre line. The logo
			// shares that centre and does not move y.
			y += (titleImage.getHeight() >> 1) + 8;
		}
		if (loadingText != null)
		{
			g.setColor(0);
			BitmapFont old = DrawUtils.getFont();
			DrawUtils.setFont(MainView.defaultFont);
			DrawUtils.drawText(g, versionText, 120, y, Graphics.TOP | Graphics.HCENTER);
			y += DrawUtils.getFont().getLineHeight() + 4;
			DrawUtils.drawText(g, loadingText, 120, y, Graphics.TOP | Graphics.HCENTER);
			y += DrawUtils.getFont().getLineHeight() + 4;
			DrawUtils.setFont(old);
		}
		if (hasListener)
		{
			g.setColor(0xff0000);
			g.fillRect(barX, y, barWidth, barHeight);
			g.setColor(255);
			// Filled length scales with percent: barWidth 168 at 50 percent fills 84 pixels.
			g.fillRect(barX, y, (barWidth * percent) / 100, barHeight);
			g.setColor(0xff00);
			g.drawRect(barX, y, barWidth, barHeight);
		}
	}

	public final void update()
	{
		if (!active)
			return;
		if (startTime <= 0L)
			return;
		if (System.currentTimeMillis() > startTime + elapsed)
		{
			int percentNew = 0;
			if (finishing)
			{
				// Example: 9 cached images give 900 / 27 = 33 percent, and counts of 27 or more
				// are capped at 100.
				int current = (100 * ImageResources.imageCache.size()) / 27;
				if (listener != null && current != percent)
				{
					percent = current >= 100 ? 100 : current;
					listener.onEvent(new Notification(this, "splash_bar_progressed"));
				}
				// Timeout needs a positive duration, elapsed past it and initialized images.
				// Deactivating sets startTime to -1, which stops further steps.
				if (duration > 0 && elapsed > duration && ImageResources.initialized)
				{
					if (listener != null)
					{
						percent = 100;
						listener.onEvent(new Notification(this, "splash_timeout"));
					}
					setActive(false);
				}
			} else
			{
				// Example: duration 2000 and elapsed 500 give 25. duration must be non-zero on
				// this path.
				percentNew = (100 * elapsed) / duration;
				if (percentNew != percent)
				{
					percent = percentNew >= 100 ? 100 : percentNew;
					if (listener != null)
					{
						if (percent >= 100)
						{
							listener.onEvent(new Notification(this, "splash_timeout"));
						} else
						{
							listener.onEvent(new Notification(this, "splash_bar_progressed"));
						}
					}
				}
			}
			elapsed += stepSize;
		}
	}

	static 
	{
		logoImage = null;
		titleImage = null;
		// Offsets are fixed at class load from the canvas size, so GameApp.canvas must exist
		// before this class is first used.
		versionText = ResourceLoader.getString(76) + "1.0.46";
		loadingText = "Loading...";
		offsetX = (GameApp.canvas.getWidth() - 240) / 2;
		offsetY = (GameApp.canvas.getHeight() - 320) / 2;
	}

	static Image getLogoImage()
	{
		return logoImage;
	}

	static Image setLogoImage(Image img)
	{
		logoImage = img;
		return img;
	}

	static Image getTitleImage()
	{
		return titleImage;
	}

	static Image replaceTitleImage(Image img)
	{
		titleImage = img;
		return img;
	}
}
