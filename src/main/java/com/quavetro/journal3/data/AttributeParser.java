package com.quavetro.journal3.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * This is an encapsulated class for helping the operations related with
 * "Resources".
 * <p>
 * Of course, the main logic is reusing the variables of a couple of id
 * retrieving operations of "Resources".
 */
public final class AttributeParser {
	// ============================================================================================
	// Inner Class
	// ============================================================================================
	/**
	 * The class for reusing the variables for retrieving the id of a resource.
	 */
	private class CachedValue {
		/**
		 * Resource name used as the lookup key. It is never null once added to the pool.
		 */
		public String name = null;
		public int value = 0;
	}

	// ============================================================================================
	// Public Fields
	// ============================================================================================
	/**
	 * Returned as an constant for resource not found.
	 */
	public static final int COLOR_NOT_FOUND = -1;
	/**
	 * Returned as an constant for resource not found.
	 */
	public static final String STRING_NOT_FOUND = null;
	/**
	 * Returned as an constant for resource not found.
	 */
	public static final int[] ARRAY_NOT_FOUND = null;
	/**
	 * Returned as an constant for resource not found.
	 */
	public static final Drawable DRAWABLE_NOT_FOUND = null;

	// ============================================================================================
	// Inner Constants
	// ============================================================================================
	/**
	 * The folder name in which fonts are located in applicability of journal-2.
	 */
	public static final String assetFontFolderName = "fonts";

	/**
	 * The identification for entry color of a background set. Since the latter
	 * digits of the key will be the background set type, the last char of this
	 * key is "_".
	 */
	public static final String entryStyleFontColorInt = "backgroundSetFontColor_";
	/**
	 * The identification for entry dash color of a background set.
	 */
	public static final String entryStyleDashLineColorInt = "backgroundSetDashLineColor_";
	/**
	 * The identification for entry dash length of a background set.
	 */
	public static final String entryStyleDashLineLengthIntArray = "backgroundSetDashLineLength";

	/**
	 * The identification for entry background of a background set. Since the
	 * latter digits of the key will be the background set type, the last char
	 * of this key is "_".
	 */
	public static final String entryStyleBackgroundDrawable = "background_set_background_";
	/**
	 * The identification for entry preview of a background set. Since the
	 * latter digits of the key will be the background set type, the last char
	 * of this key is "_".
	 */
	public static final String entryStylePreviewDrawable = "background_set_preview_";
	/**
	 * The identification of a background set category name.
	 */
	public static final String entryStyleCategoryName = "backgroundSetCategoryName";

	/**
	 * The identification of a description of a package.
	 */
	public static final String packageDescriptionString = "packageDescription";

	// ============================================================================================
	// Internal Fields
	// ============================================================================================
	/**
	 * The application context.
	 */
	Context mContext = null;
	/**
	 * Buffered package name.
	 */
	String mPackageName = null;
	/**
	 * Buffered "Resources" object.
	 */
	Resources mResources = null;

	/**
	 * Name-to-id cache shared by all resource types. It is keyed only by name, so a name cached as
	 * one type (say "drawable") gives that same id when it is later requested as another type.
	 * Lookups are linear in the pool size.
	 */
	ArrayList<CachedValue> valuePool = null;

	// ============================================================================================
	// Lifecycle
	// ============================================================================================
	public AttributeParser(final Context context) {
		mContext = context;

		mPackageName = mContext.getPackageName();
		mResources = mContext.getResources();

		valuePool = new ArrayList<CachedValue>();
	}

	// ============================================================================================
	// Public Methods
	// ============================================================================================
	public Drawable getDrawable(final String name) {
		// Looks up the drawable id, first in the pool and then through getIdentifier. An id of 0
		// means the resource was not found; that id is not cached, so a miss is looked up again on
		// every call.
		boolean ifFound = false;

		int size = valuePool.size();
		CachedValue cached = null;
		for (int i = 0; i < size; i++) {
			cached = valuePool.get(i);
			// Calling equals on the cached name means a null argument never matches here and falls
			// through to getIdentifier.
			if (cached.name.equals(name)) {
				ifFound = true;
				break;
			}
		}

		if (!ifFound) {
			cached = new CachedValue();
			cached.name = name;
			cached.value = mResources.getIdentifier(name, "drawable", mPackageName);
			if (cached.value != 0) {
				valuePool.add(cached);
			} else {
				return DRAWABLE_NOT_FOUND;
			}
		}

		return mResources.getDrawable(cached.value);
	}

	public int getColor(final String name) {
		boolean ifFound = false;

		int size = valuePool.size();
		CachedValue cached = null;
		for (int i = 0; i < size; i++) {
			cached = valuePool.get(i);
			if (cached.name.equals(name)) {
				ifFound = true;
				break;
			}
		}

		if (!ifFound) {
			cached = new CachedValue();
			cached.name = name;
			cached.value = mResources.getIdentifier(name, "color", mPackageName);

			if (cached.value != 0) {
				valuePool.add(cached);
			} else {
				// -1 is also the value of opaque white (0xFFFFFFFF), so callers cannot tell a
				// missing color from a real white one.
				return COLOR_NOT_FOUND;
			}
		}

		return mResources.getColor(cached.value);
	}

	public int[] getIntArray(final String name) {
		boolean ifFound = false;

		int size = valuePool.size();
		CachedValue cached = null;
		for (int i = 0; i < size; i++) {
			cached = valuePool.get(i);
			if (cached.name.equals(name)) {
				ifFound = true;
				break;
			}
		}

		if (!ifFound) {
			cached = new CachedValue();
			cached.name = name;
			cached.value = mResources
					.getIdentifier(name, "array", mPackageName);

			if (cached.value != 0) {
				valuePool.add(cached);
			} else {
				// A missing array gives null, so callers must check before reading its length.
				return ARRAY_NOT_FOUND;
			}
		}

		return mResources.getIntArray(cached.value);
	}

	public String getString(final String name) {
		boolean ifFound = false;

		int size = valuePool.size();
		CachedValue cached = null;
		for (int i = 0; i < size; i++) {
			cached = valuePool.get(i);
			if (cached.name.equals(name)) {
				ifFound = true;
				break;
			}
		}

		if (!ifFound) {
			cached = new CachedValue();
			cached.name = name;
			cached.value = mResources
					.getIdentifier(name, "string", mPackageName);

			if (cached.value != 0) {
				valuePool.add(cached);
			} else {
				// A missing string gives null, not an empty string.
				return STRING_NOT_FOUND;
			}
		}

		return mResources.getString(cached.value);
	}
}
