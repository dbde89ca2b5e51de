/*
 * A read-only TextView counterpart of LinedEditText, showing the same LineDrawer rules under its
 * text. Each constructor builds its own drawer after the superclass constructor, so the view
 * exists when the drawer is given it.
 */
package com.quavetro.journal3.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class LinedTextView extends TextView{
	LineDrawer lineDrawer = null;

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineDrawer = new LineDrawer(context, this);
    }

    public LinedTextView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        lineDrawer = new LineDrawer(context, this);
    }
    
    public LinedTextView(Context context) {
    	super(context);
        lineDrawer = new LineDrawer(context, this);
    }
    
	/**
	 * Passes the style on to the drawer and changes no state of its own.
	 */
	public void setEntryStyle(EntryStyle style){
		lineDrawer.setEntryStyle(style);
	}
    
    /**
     * The rules are drawn first so that the text rendered by super.onDraw sits on top of them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
		lineDrawer.drawLine(canvas);
        super.onDraw(canvas);
    }
}
