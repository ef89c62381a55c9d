// Stand-in for jjoe64's GraphView library (LineGraphView): draws each series as a line, with
// the area below it filled when setDrawBackground(true).
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A GraphView that draws its series as lines.
 */
public class LineGraphView extends GraphView {
	private static final int LINE_COLOR = 0xFFF07800;
	private static final int BACKGROUND_COLOR = 0x66F7A350;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawBackground;

	public LineGraphView(Context context, String title) {
		super(context, title);
		float density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(LINE_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setColor(BACKGROUND_COLOR);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	/** Whether the area between the line and the bottom of the graph is filled. */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, RectF area,
			double minX, double maxX, double minY, double maxY) {
		Path line = new Path();
		float firstX = 0, lastX = 0;
		int count = 0;
		for (GraphViewData d : values) {
			if (d == null)
				continue;
			float x = (float) (area.left + (d.valueX - minX) / (maxX - minX) * area.width());
			float y = (float) (area.bottom - (d.valueY - minY) / (maxY - minY) * area.height());
			if (count == 0) {
				line.moveTo(x, y);
				firstX = x;
			} else {
				line.lineTo(x, y);
			}
			lastX = x;
			count++;
		}
		if (count == 0)
			return;

		if (drawBackground && count > 1) {
			Path fill = new Path(line);
			fill.lineTo(lastX, area.bottom);
			fill.lineTo(firstX, area.bottom);
			fill.close();
			canvas.drawPath(fill, fillPaint);
		}
		if (count == 1) {
			// a single point: a dot
			line.rLineTo(0.1f, 0);
		}
		canvas.drawPath(line, linePaint);
	}
}
