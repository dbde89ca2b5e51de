/*
 * Draws horizontal rules under each text line of a TextView, either solid or dashed. The rules
 * line up with the view's own line metrics. The view's onDraw calls drawLine. setEntryStyle
 * changes the colour, the dash length and whether rules are drawn at all, which also depends on a
 * stored preference.
 */
package com.quavetro.journal3.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import com.quavetro.journal3.data.SPC;

public class LineDrawer {
	private Rect	mRect;
	private Paint	mPaint;
	private int		lineLength	= 0;
	private SPC		spc			= null;
	private Context	mContext	= null;
	private TextView view = null;
	private boolean ifPaintDashLine;
	private int baseLine;
	private int lineHeight;
	private int segmentCount;
	private int segmentLength;

	/**
	 * The view must already exist, because drawLine reads its line bounds and count on every draw.
	 */
	public LineDrawer(Context context, TextView v)
	{
		this.mContext = context;
		this.view = v;
		this.spc = new SPC(context);
		setupDefault();
	}

	public void drawLine(Canvas canvas)
	{
		if (ifPaintDashLine) {
			// getLineBounds fills mRect with the first line's box and returns its baseline; every
			// rule is offset from that by lineHeight and drawn 2px below it.
			baseLine = view.getLineBounds(0, mRect);
			lineHeight = view.getLineHeight();
			final int count = view.getLineCount();
			// A dash length of zero means each rule is a single solid line spanning the first
			// line's width.
			if (lineLength == 0) {
				for (int i = 0; i < count; i++) {
					canvas.drawLine(mRect.left, baseLine + 2 + lineHeight * i, mRect.right, baseLine + 2 + lineHeight * i, mPaint);
				}
			}
			else {
				// Trailing width that cannot hold a whole segment is left blank. For example, a
				// width of 300 with the default segmentLength of 12 gives 25 dashes, each 9px long
				// with 3px gaps.
				segmentCount = (mRect.right - mRect.left) / segmentLength;
				// drawLines takes four floats per segment: start x, start y, end x, end y.
				final float[] pts = new float[segmentCount * 4];

				for (int i = 0; i < count; i++) {
					int positionNow = mRect.left;
					for (int j = 0; j < segmentCount; j++) {
						pts[j * 4] = positionNow;
						pts[j * 4 + 1] = baseLine + 2 + lineHeight * i;
						pts[j * 4 + 2] = lineLength + positionNow;
						pts[j * 4 + 3] = pts[j * 4 + 1];
						positionNow += segmentLength;
					}
					canvas.drawLines(pts, mPaint);
				}
			}
		}
	}

	private void setupDefault()
	{
		ifPaintDashLine = true;
		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(Color.BLACK);
		lineLength = 9;
		// The gap between dashes is always 3px more than the dash length, and setEntryStyle keeps
		// this rule.
		segmentLength = lineLength + 3;
	}
	
	/**
	 * Writes into output the bounds that the current paint measures for a string made only of
	 * newlines.
	 */
	public void getTextArea(Rect output) {
		String sampleText = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";
		mPaint.getTextBounds(sampleText, 0, sampleText.length(), output);
	}

	/**
	 * A null style is ignored. A null background keeps the current one, but the colours and dash
	 * length are always taken from the style.
	 */
	public void setEntryStyle(EntryStyle style)
	{
		if (style != null) {
			if (style.background != null) {
				view.setBackgroundDrawable(style.background);
			}
			view.setTextColor(style.fontColor);
			lineLength = style.dashLineLength;
			segmentLength = lineLength + 3;
			mPaint.setColor(style.dashLineColor);
			// A negative dashLineLength turns the rules off even when the dash line preference is on.
			ifPaintDashLine = (style.dashLineLength >= 0) && (Boolean) spc.getPreferences(SPC.booleanGlobalIfShowDashLine);
		}
	}
}
