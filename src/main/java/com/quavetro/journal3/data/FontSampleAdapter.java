package com.quavetro.journal3.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavetro.journal3.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter for listing fonts.
 * <ul>
 * <li>The built-in fonts "sans", "serf" and "monospace".
 * <li>The fonts in the assets of installed packages involved with
 * "com.quavetro.magicHat.common.font".
 * </ul>
 */
public class FontSampleAdapter extends BaseAdapter {
	private static final String displaySource = "Sample, 1234!";

	// ============================================================================================
	// Private Fields
	// ============================================================================================
	/**
	 * Application context.
	 */
	private Context context = null;
	/**
	 * Font names. Since journal-2 will load the fonts for entries outside as
	 * well, the font name will be a string with latter parts like "%s:%s/%s".
	 * In the string, the first "%s" is for package name, in which the font
	 * resource is contained; the second "%s" is the resource directory; and the
	 * third one is font file name.<br>
	 * The built-in fonts have no package part.
	 */
	private String[] fontNames = null;
	/**
	 * Buffered fonts families which are found.
	 */
	private Typeface[] typeFaces = null;
	/**
	 * The touched package context for loading font.
	 */
	private Context currentFontPackageContext = null;
	/**
	 * The buffered padding size.
	 */
	private int padding = 0;

	// ============================================================================================
	// Lifecycle
	// ============================================================================================
	public FontSampleAdapter(Context context) {

		this.context = context;
		reloadData();

		padding = (int) context.getResources().getDimension(
				R.dimen.globalPaddingSize);
	}

	// ============================================================================================
	// Public Methods
	// ============================================================================================
	/**
	 * Used for reseting the data variables, like after installation of fonts
	 * outside.
	 */
	public void reloadData() {

		fontNames = getAllFontNames(context);
		// The typeface cache is replaced with a fresh array of matching length, so a reload drops
		// every loaded font.
		typeFaces = new Typeface[fontNames.length];
	}

	/**
	 * Get a valid font index.
	 * <p>
	 * When a font string not equals to a font of current list of journal-2, we
	 * will take the first font as default.
	 * 
	 * @param font
	 *            The font string.
	 * @return The index value of the found one, in the case of unsuccessful
	 *         result a zero will be returned.
	 */
	public int getFontIndex(String font) {
		int result = 0;
		int count = fontNames.length;
		for (int i = 0; i < count; i++) {
			if (fontNames[i].equals(font)) {
				result = i;
				break;
			}
		}

		return result;
	}

	// ============================================================================================
	// Overrides & Implements
	// ============================================================================================
	@Override
	public int getCount() {

		return fontNames.length;
	}

	@Override
	public Object getItem(int position) {

		return fontNames[position];
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView result;

		if (convertView == null) {
			result = new TextView(context);
			result.setTextSize(24.0f);
			result.setSingleLine();
			// This padding is overwritten a few lines below by the dimension-based padding.
			result.setPadding(6, 20, 6, 20);
			result.setText(displaySource);
			result.setBackgroundResource(R.drawable.global_list_node_selector);
			result.setTextColor(Color.WHITE);

			result.setPadding(padding, padding, padding, padding);
		} else {
			result = (TextView) convertView;
		}

		// Recycled views are reused for every position, so the typeface is set on each bind. The
		// sample text stays the same.
		Typeface font = fetchFont(position);
		result.setTypeface(font);

		return result;
	}

	// ============================================================================================
	// Private Methods
	// ============================================================================================
	/**
	 * Open a context to that the font at the position belongs.
	 */
	private void touchContext(int position) {
		// Names without ':' are built-in fonts and need no package context. For "pkg:fonts/a.ttf"
		// the package is "pkg".
		int index = fontNames[position].indexOf(':');
		if (index == -1) {
			currentFontPackageContext = null;
		} else {
			String packageName = fontNames[position].substring(0, index);
			// A package context is opened only when the package changes, so scrolling through the
			// fonts of one package reuses a single context.
			if (currentFontPackageContext == null
					|| !currentFontPackageContext.getPackageName().equals(
							packageName)) {
				currentFontPackageContext = openContext(packageName);
			}
		}
	}

	/**
	 * Open the context the package name speciafied.
	 * 
	 * @param name
	 *            The name of the package.
	 * @return Corresponding context if successful, otherwise null.
	 */
	private Context openContext(String name) {
		Context result = null;
		try {
			// If the package is missing, the result is null, and fetchFont then passes that null
			// context on.
			result = context.createPackageContext(name,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Retrieve the font at position, by checking "buffered" results or search
	 * again.
	 */
	private Typeface fetchFont(int position) {
		// A typeface is resolved at most once per position. A null result is not cached, so that
		// lookup is repeated on every bind.
		if (typeFaces[position] == null) {
			touchContext(position);
			typeFaces[position] = PR.Methods.getTypefaceByName(
					fontNames[position], currentFontPackageContext, context);
		}

		return typeFaces[position];
	}

	/**
	 * Retrieve the fonts in specified potential paths.
	 * 
	 * @param context
	 *            The current context.
	 * @return The string array of fonts found in the directories.
	 */
	private String[] getAllFontNames(Context context) {
		ArrayList<String> fonts = new ArrayList<String>();

		// default three public fonts
		fonts.add("sans");
		fonts.add("serf");
		// These three built-in names always take positions 0 to 2, so getFontIndex's fallback of 0
		// picks "sans".
		fonts.add("monospace");

		// search font resources in other applications
		ArrayList<ApplicationInfo> fontPackages = PR.Methods
				.getResourcePackageInvolved(context,
						"com.quavetro.magicHat.common.font");
		if (fontPackages != null && fontPackages.size() > 0) {
			int count = fontPackages.size();
			ApplicationInfo fontPackage = null;
			Context packageContext = null;
			for (int i = 0; i < count; i++) {
				fontPackage = fontPackages.get(i);

				try {
					packageContext = context.createPackageContext(
							fontPackage.packageName, Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					// A package that disappears between the query and this call is skipped.
					continue;
				}

				try {
					String[] fontList = packageContext.getAssets().list(
							AttributeParser.assetFontFolderName);
					// AssetManager.list can return null, which would make this line throw instead
					// of going to the IOException handler.
					int fontCount = fontList.length;
					for (int j = 0; j < fontCount; j++) {
						// Each entry takes the form "package:fonts/file", which touchContext
						// splits on the first ':'.
						fonts.add(fontPackage.packageName
								+ ":"
								+ AttributeParser.assetFontFolderName
								+ "/"
								+ fontList[j]);
					}
				} catch (IOException e) {
				}
			}
		}

		// copy to the returned list
		String[] result = new String[fonts.size()];
		int totalCount = fonts.size();
		for (int i = 0; i < totalCount; i++) {
			result[i] = fonts.get(i);
		}

		return result;
	}
}
