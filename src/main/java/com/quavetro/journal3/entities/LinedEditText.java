/*
 * An EditText that paints LineDrawer rules under its text. The rules are drawn before the
 * superclass renders the text, so the text appears on top of them.
 */
package com.quavetro.journal3.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText{
	LineDrawer lineDrawer = null;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineDrawer = new LineDrawer(context, this);
    }

    public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        lineDrawer = new LineDrawer(context, this);
    }
    
    public LinedEditText(Context context) {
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
     * Drawing order matters here: if the rules were drawn after super.onDraw, they would paint
     * over the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
		lineDrawer.drawLine(canvas);
        super.onDraw(canvas);
    }
}
