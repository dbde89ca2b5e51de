/*
 * Builds the look of an entry, meaning its background drawable, font colour, dash line length and
 * dash line colour, from a style name. A name without a colon selects one of three built-in styles
 * by number. A name of the form package:index reads themed values from another installed package
 * through AttributeParser. Each value that package does not provide keeps the personal-style
 * default.
 */
package com.quavetro.journal3.entities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.quavetro.journal3.R;
import com.quavetro.journal3.data.AttributeParser;

public class EntryStyle
{
	/**
	 * These field initializers differ from the personal defaults that getEntryStyleByName sets, so
	 * an EntryStyle built with new has dash length 9 and a transparent dash line.
	 */
	public Drawable background = null;
	public int fontColor = Color.BLACK;
	public int dashLineLength = 9;
	public int dashLineColor = Color.TRANSPARENT;

	public static EntryStyle getEntryStyleByName(String entryStyleName, Context packageContext, Context appContext)
	{
		EntryStyle returnValue = new EntryStyle();

		returnValue.background = appContext.getResources().getDrawable(R.drawable.global_entry_style_personal_bg);
		returnValue.fontColor = Color.BLACK;
		returnValue.dashLineLength = 12;
		returnValue.dashLineColor = Color.BLACK;

		// Text that is not an integer is caught and stays 0, and any number other than 1 or 2 also
		// lands on the personal style.
		if (!entryStyleName.contains(":"))
		{
			int builtInStyleNumber = 0;
			try
			{
				builtInStyleNumber = Integer.parseInt(entryStyleName);
			}
			catch (NumberFormatException e)
			{
				;
			}

			switch (builtInStyleNumber)
			{
				case (1):
				{
					returnValue.background = appContext.getResources().getDrawable(R.drawable.global_entry_style_simple_bg);
					returnValue.fontColor = Color.BLACK;
					returnValue.dashLineLength = 16;
					returnValue.dashLineColor = Color.parseColor("#93928b");
					break;
				}
				case (2):
				{
					returnValue.background = appContext.getResources().getDrawable(R.drawable.global_entry_style_sweet_bg);
					returnValue.fontColor = Color.parseColor("#74cfe8");
					returnValue.dashLineLength = 7;
					returnValue.dashLineColor = Color.parseColor("#3ccbf1");
					break;
				}
				case (0):
				default:
				{
					returnValue.background = appContext.getResources().getDrawable(R.drawable.global_entry_style_personal_bg);
					returnValue.fontColor = Color.BLACK;
					returnValue.dashLineLength = 12;
					returnValue.dashLineColor = Color.BLACK;
				}
			}
		}
		else
		{
			// The name is split at the first colon: 'pkg:2' gives package 'pkg' and theme '2'. The
			// theme must parse as an int, because a NumberFormatException from parseInt is not
			// caught here.
			String packageName = entryStyleName.substring(0, entryStyleName.indexOf(':'));
			String theme = entryStyleName.substring(entryStyleName.indexOf(':') + 1);
			int themeIndex = Integer.parseInt(theme);

			// An uninstalled package returns the defaults set above.
			AttributeParser attributeParser;
			// A caller-supplied packageContext is used as is, and packageName is then not looked
			// up.
			if (packageContext == null)
			{
				try
				{
					Context context = appContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
					attributeParser = new AttributeParser(context);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					return returnValue;
				}
			}
			else
			{
				attributeParser = new AttributeParser(packageContext);
			}

			// The theme is a suffix on resource names, e.g. theme 2 reads
			// background_set_background_2; each value is replaced only when it is found.
			Drawable tmpDrawable = attributeParser.getDrawable("background_set_background_" + theme);
			if (tmpDrawable != AttributeParser.DRAWABLE_NOT_FOUND)
				returnValue.background = tmpDrawable;

			int tmpColor = attributeParser.getColor("backgroundSetDashLineColor_" + theme);
			if (tmpColor != -1)
				returnValue.dashLineColor = tmpColor;

			int[] dashLineLengths = attributeParser.getIntArray("backgroundSetDashLineLength");
			// Lengths come from one shared array indexed by theme; an index past its end keeps the
			// default of 12.
			if (dashLineLengths != AttributeParser.ARRAY_NOT_FOUND && themeIndex < dashLineLengths.length)
				returnValue.dashLineLength = dashLineLengths[themeIndex];

			tmpColor = attributeParser.getColor("backgroundSetFontColor_" + theme);
			if (tmpColor != -1)
				returnValue.fontColor = tmpColor;
		}

		return returnValue;
	}
}
