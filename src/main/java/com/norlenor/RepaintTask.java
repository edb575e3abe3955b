/*
 * Timer task that, while the canvas reports it is running, calls the host's onUpdate and then
 * repaints and flushes the canvas. In phase 4 it skips any run that started an interval or more
 * late.
 */
package com.norlenor;

import java.util.TimerTask;

final class RepaintTask extends TimerTask
{

	public final void run()
	{
		if (!KeyMappingCanvas.isRunning(canvas))
			return;
		if (KeyMappingCanvas.getPhase(canvas) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= KeyMappingCanvas.getInterval(canvas))
			return;
		KeyMappingCanvas.getHost(canvas).onUpdate();
		// With video dimensions set, only the strip below the video and the strip to its right are
		// repainted, leaving the video area alone.
		if (KeyMappingCanvas.videoHeight > 0 && KeyMappingCanvas.videoWidth > 0)
		{
			if (KeyMappingCanvas.videoHeight < canvas.getHeight())
			{
				canvas.repaint(0, KeyMappingCanvas.videoHeight, canvas.getWidth(), canvas.getHeight() - KeyMappingCanvas.videoHeight);
				canvas.serviceRepaints();
			}
			if (KeyMappingCanvas.videoWidth < canvas.getWidth())
			{
				canvas.repaint(KeyMappingCanvas.videoWidth, 0, canvas.getWidth() - KeyMappingCanvas.videoWidth, KeyMappingCanvas.videoHeight);
				canvas.serviceRepaints();
			}
		} else
		{
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	private final KeyMappingCanvas canvas;

	RepaintTask(KeyMappingCanvas canvas2)
	{
		canvas = canvas2;
	}
}
