/*
 * Shows one picture or plays an animation on an SWT canvas. setImages composes each ImageData at
 * its x/y offset over a copy of the frame before it, so every stored frame is a whole picture. The
 * paint listener draws frames[current], a display timer task advances current and repaints, and
 * the dispose listener frees the images.
 */
package com.torleto.canvas;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 显示一张图片或播放GIF动画的画布
 */
public class ImageCanvas extends Canvas {

	/**
	 * Composed frames, each as large as the union of all inputs' bounds; null before the first
	 * image and after freeFrames.
	 */
	private Image[] frames;

	private int[] delays;

	private int current;

	public ImageCanvas(Composite parent, int style) {
		super(parent, style);
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (frames != null) {
					e.gc.drawImage(frames[current], 0, 0);
				}
			}
		});
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				freeFrames();
			}
		});
	}

	public void setImage(ImageData data) {
		setImages(new ImageData[] { data }, 0);
	}

	/**
	 * Frames are drawn over the previous one, as GIF frames only cover their own part of the
	 * picture. A repeatCount of 0 plays for ever.
	 */
	public void setImages(ImageData[] datas, final int repeatCount) {
		freeFrames();
		int width = 0;
		int height = 0;
		for (ImageData data : datas) {
			// The size covers every frame's far edge; for example, a frame 30 wide at x=10 needs a
			// width of 40.
			width = Math.max(width, data.x + data.width);
			height = Math.max(height, data.y + data.height);
		}
		frames = new Image[datas.length];
		// Delays are stored in milliseconds: a delayTime of 0 or 1 is raised to 2 and gives 20 ms,
		// and 10 gives 100 ms.
		delays = new int[datas.length];
		for (int i = 0; i < datas.length; i++) {
			frames[i] = new Image(getDisplay(), width, height);
			GC gc = new GC(frames[i]);
			if (i > 0) {
				// frames[i - 1] is not disposed yet, so it can still serve as this frame's
				// background.
				gc.drawImage(frames[i - 1], 0, 0);
			}
			Image part = new Image(getDisplay(), datas[i]);
			gc.drawImage(part, datas[i].x, datas[i].y);
			part.dispose();
			gc.dispose();
			// GIF delays are in hundredths of a second; a zero delay would spin.
			delays[i] = Math.max(datas[i].delayTime, 2) * 10;
		}
		current = 0;
		redraw();
		// A single frame, as setImage gives, starts no timer and is simply painted.
		if (frames.length > 1) {
			getDisplay().timerExec(delays[0], new Runnable() {
				private int played;

				@Override
				public void run() {
					if (isDisposed() || frames == null) {
						return;
					}
					// With three frames, current 2 wraps to 0, which counts one finished loop.
					current = (current + 1) % frames.length;
					if (current == 0) {
						played++;
						// When the count is reached, the task ends without rescheduling and leaves
						// current at 0, so any later repaint shows the first frame.
						if (repeatCount > 0 && played >= repeatCount) {
							return;
						}
					}
					redraw();
					getDisplay().timerExec(delays[current], this);
				}
			});
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (frames == null) {
			return super.computeSize(wHint, hHint, changed);
		}
		// The hints are ignored; frame 0 gives the size for every frame since all share one size,
		// and the border is added on both sides.
		int border = getBorderWidth() * 2;
		return new Point(frames[0].getBounds().width + border, frames[0].getBounds().height + border);
	}

	private void freeFrames() {
		if (frames != null) {
			for (Image frame : frames) {
				frame.dispose();
			}
			frames = null;
		}
	}
}
