/*
 * Custom view that draws a freehand path and also gathers touch samples, handing them to a
 * listener once REQUIRED_INPUTS samples exist. Completion only fires after a listener is
 * registered with setICompleted.
 */
package com.norlalor.securetext.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface that keeps the finger's strokes and collects every touch point; once enough
 * points are collected the listener is told, once.
 */
public class CanvasView extends View {

	public interface ICompleted {
		void onCompleted(List<String> inputs);
	}

	private static final int REQUIRED_INPUTS = 200;

	private final Path path = new Path();
	private final Paint paint = new Paint();
	private final List<String> inputs = new ArrayList<String>();
	private ICompleted iCompleted;
	private boolean isCompleted = false;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#4285f4"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8f);
	}

	public void setICompleted(ICompleted iCompleted) {
		this.iCompleted = iCompleted;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(x, y);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			path.lineTo(x, y);
		} else {
			return true;
		}
		invalidate();
		if (!isCompleted) {
			// Each sample is "x:y:eventTime", for example "12.0:40.5:1003".
			inputs.add(x + ":" + y + ":" + event.getEventTime());
			// With no listener set, samples keep piling up past 200, and completion fires on the
			// first down or move after one is registered. The flag then stops all further
			// recording.
			if (inputs.size() >= REQUIRED_INPUTS && iCompleted != null) {
				isCompleted = true;
				iCompleted.onCompleted(inputs);
			}
		}
		return true;
	}
}
