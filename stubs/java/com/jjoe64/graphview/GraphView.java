// Stand-in for jjoe64's GraphView library (GraphView): a view that scales its series to the
// minimum and maximum of x and y, draws a light grid with value labels, and leaves the drawing
// of the series to a subclass.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A graph of one or more series. Without a fixed height it asks for MIN_HEIGHT_DP.
 */
public abstract class GraphView extends LinearLayout {
	private static final int MIN_HEIGHT_DP = 200;
	private static final int GRID_LINES = 4;

	/** One point of a series. */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/** The points of one line, in drawing order. */
	public static class GraphViewSeries {
		final GraphViewData[] values;

		public GraphViewSeries(GraphViewData[] values) {
			this.values = values != null ? values : new GraphViewData[0];
		}
	}

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final NumberFormat labelFormat = NumberFormat.getNumberInstance();
	private final float density;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		density = context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStrokeWidth(1);
		labelPaint.setColor(Color.GRAY);
		labelPaint.setTextSize(12 * density);
		labelFormat.setMaximumFractionDigits(1);
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	/**
	 * Draws one series into area; x from minX..maxX maps to left..right, y from minY..maxY to
	 * bottom..top.
	 */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, RectF area,
			double minX, double maxX, double minY, double maxY);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED)
			height = (int) (MIN_HEIGHT_DP * density);
		else
			// EXACTLY, or AT_MOST under wrap_content: take the room that is there
			height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// value range over all series
		double minX = 0, maxX = 0, minY = 0, maxY = 0;
		boolean first = true;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d == null)
					continue;
				if (first) {
					minX = maxX = d.valueX;
					minY = maxY = d.valueY;
					first = false;
				} else {
					minX = Math.min(minX, d.valueX);
					maxX = Math.max(maxX, d.valueX);
					minY = Math.min(minY, d.valueY);
					maxY = Math.max(maxY, d.valueY);
				}
			}
		}
		if (maxX == minX)
			maxX = minX + 1;
		if (maxY == minY)
			maxY = minY + 1;

		float textHeight = labelPaint.getTextSize();
		float pad = 4 * density;
		float labelWidth = Math.max(labelPaint.measureText(labelFormat.format(maxY)),
				labelPaint.measureText(labelFormat.format(minY)));
		float top = pad + (title != null && title.length() > 0 ? textHeight + pad : 0);
		RectF area = new RectF(getPaddingLeft() + labelWidth + 2 * pad, top,
				getWidth() - getPaddingRight() - pad, getHeight() - getPaddingBottom() - textHeight - 2 * pad);
		if (area.width() <= 0 || area.height() <= 0)
			return;

		if (title != null && title.length() > 0) {
			labelPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, pad + textHeight, labelPaint);
		}

		// grid with y labels on the left, x labels below
		for (int i = 0; i <= GRID_LINES; i++) {
			float y = area.top + area.height() * i / GRID_LINES;
			canvas.drawLine(area.left, y, area.right, y, gridPaint);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(labelFormat.format(maxY - (maxY - minY) * i / GRID_LINES),
					area.left - pad, y + textHeight / 3, labelPaint);

			float x = area.left + area.width() * i / GRID_LINES;
			canvas.drawLine(x, area.top, x, area.bottom, gridPaint);
			labelPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == GRID_LINES ? Paint.Align.RIGHT : Paint.Align.CENTER);
			canvas.drawText(labelFormat.format(minX + (maxX - minX) * i / GRID_LINES),
					x, area.bottom + pad + textHeight, labelPaint);
		}

		for (GraphViewSeries s : series)
			drawSeries(canvas, s.values, area, minX, maxX, minY, maxY);
	}
}
