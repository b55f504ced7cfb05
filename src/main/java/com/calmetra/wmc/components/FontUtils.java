package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.FontSize;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utils for font load.
 */
public class FontUtils {

	/**
	 * Font style
	 */
	public enum FONT_STYLES {
		/**
		 * Ordinals are stored in layout attributes and passed as ints, so this order is fixed: 0
		 * THIN through 5 ITALIC, with REGULAR = 2 as the default.
		 */
		THIN, LIGHT, REGULAR, MEDIUM, BOLD, ITALIC;

		/**
		 * Reads the font file name from the current theme attribute; the result can be null or
		 * empty, and callers then leave the typeface unchanged.
		 */
		public String getFontName() {

			String font = null;

			switch (this) {
			case THIN:
				font = BaseActivity.getAttributeString(R.attr.fontThin);
				break;
			case LIGHT:
				font = BaseActivity.getAttributeString(R.attr.fontLight);
				break;
			case REGULAR:
				font = BaseActivity.getAttributeString(R.attr.fontRegular);
				break;
			case MEDIUM:
				font = BaseActivity.getAttributeString(R.attr.fontMedium);
				break;
			case BOLD:
				font = BaseActivity.getAttributeString(R.attr.fontBold);
				break;
			case ITALIC:
				font = BaseActivity.getAttributeString(R.attr.fontItalic);
				break;
			default:
				break;

			}
			return font;
		}
	}

	private static final Object									LOCK_FONT_CACHE		 = new Object();
	/**
	 * Soft references let unused typefaces be reclaimed under memory pressure; a cleared entry is
	 * simply reloaded from assets on the next request.
	 */
	private static Map<String, SoftReference<Typeface>>			sFontCache			 = new HashMap<String, SoftReference<Typeface>>();
	private static Float										sCurrentFontSizeRatio = null;

	/**
	 * Set custom typeface for textView
	 *
	 * @param view
	 * @param context
	 * @param resourceId
	 * @param styleable
	 * @param attrFontIndex
	 * @param attrFontStyleIndex
	 */
	public static void setCustomFont(View view, Context context, int resourceId, int[] styleable, int attrFontIndex,
	        int attrFontStyleIndex) {
		// The TypedArray obtained here is recycled by the private overload, so it must not be used
		// after this call.
		TypedArray arr = context.obtainStyledAttributes(resourceId, styleable);
		setCustomFont(view, context, arr, attrFontIndex, attrFontStyleIndex);
	}

	/**
	 * Set custom typeface for textView
	 *
	 * @param view
	 * @param context
	 * @param attrs
	 * @param styleable
	 * @param attrFontIndex
	 * @param attrFontStyleIndex
	 */
	public static void setCustomFont(View view, Context context, AttributeSet attrs, int[] styleable, int attrFontIndex,
	        int attrFontStyleIndex) {
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, styleable);
			setCustomFont(view, context, arr, attrFontIndex, attrFontStyleIndex);
		}
	}

	/**
	 * Set custom font from a font style.
	 * 
	 * @param view
	 * @param context
	 * @param fontStyle
	 *            font style
	 * @return true if the font was applied
	 */
	public static boolean setCustomFont(View view, Context context, int fontStyle) {
		// fontStyle is a FONT_STYLES ordinal; a value outside 0..5 throws
		// ArrayIndexOutOfBoundsException here.
		FONT_STYLES font = FONT_STYLES.values()[fontStyle];
		return setCustomFont(view, context, font.getFontName());
	}

	private static void setCustomFont(View view, Context context, TypedArray arr, int attrFontIndex, int attrFontStyleIndex) {
		String customFont = arr.getString(attrFontIndex);
		// An explicit font name attribute takes precedence; only without one is the style enum
		// attribute used, defaulting to REGULAR.
		if (TextUtils.isEmpty(customFont)) {
			final int fontStyle = arr.getInt(attrFontStyleIndex, FONT_STYLES.REGULAR.ordinal());
			FONT_STYLES font = FONT_STYLES.values()[fontStyle];
			customFont = font.getFontName();
		}
		setCustomFont(view, context, customFont);
		arr.recycle();
	}

	/**
	 * Set user font
	 *
	 * @param view
	 *            - The TextView/Button that will have the font changed
	 * @param context
	 * @param customFont
	 *            - The font to use
	 */
	private static boolean setCustomFont(View view, Context context, String customFont) {
		boolean result = false;
		// An empty or null name returns false without touching the view. A missing asset makes
		// createFromAsset throw, and that failure is logged and also returns false.
		if (!TextUtils.isEmpty(customFont)) {
			try {
				Typeface tf = getFont(context, customFont);
				if (view instanceof TextView) {
					((TextView) view).setTypeface(tf);
				} else {
					((Button) view).setTypeface(tf);
				}
				result = true;
			} catch (Exception exp) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FontUtils", "Impossible to access typeface: " + customFont + ". Error: " + exp.getMessage());
			}
		}
		return result;
	}

	/**
	 * Get font given its name in the fonts assets folder.
	 * 
	 * @param context
	 * @param fontPath
	 *            font
	 */
	public static Typeface getFont(Context context, String fontPath) {
		Typeface typeface;
		synchronized (LOCK_FONT_CACHE) {
			if (sFontCache.get(fontPath) != null && sFontCache.get(fontPath).get() != null) {
				typeface = sFontCache.get(fontPath).get();
			} else {
				// fontPath is relative to the assets fonts folder, e.g. "Regular.ttf" loads
				// "fonts/Regular.ttf", and the cache key is the bare name.
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
				sFontCache.put(fontPath, new SoftReference<Typeface>(typeface));
			}
		}
		return typeface;
	}

	/**
	 * Set current font size ratio.
	 * 
	 * @param view
	 */
	public static void setFontSizeRatio(TextView view) {
		float ratio = getCurrentFontSizeRatio();
		// This scales the size the view currently has, so repeated calls compound: 20px at ratio
		// 1.2 becomes 24px, then 28.8px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * ratio);
	}

	/**
	 * Get current font size ratio.
	 * 
	 * @return current font size ratio
	 */
	public static Float getCurrentFontSizeRatio() {
		if (sCurrentFontSizeRatio == null) {
			// Read from Preferences once and then served from memory; setCurrentFontSizeRatio
			// keeps both in step.
			sCurrentFontSizeRatio = Preferences.getFontRatio();
		}
		return sCurrentFontSizeRatio;
	}

	/**
	 * Set current font size ratio.
	 * 
	 * @param size
	 */
	public static void setCurrentFontSizeRatio(float size) {
		Preferences.setFontRatio(size);
		sCurrentFontSizeRatio = size;
	}

	/**
	 * Get font sizes.
	 * 
	 * @param context
	 * @return font sizes
	 */
	public static List<FontSize> getFontSizes(Context context) {
		List<FontSize> fontSizes = new LinkedList<FontSize>();
		Resources resources = context.getResources();
		TypedArray fontSizesArray = resources.obtainTypedArray(R.array.font_sizes);
		int fontSizesLength = fontSizesArray.length();
		for (int i = 0; i < fontSizesLength; i++) {
			int fontSize = fontSizesArray.getResourceId(i, -1);
			// Each entry of font_sizes references a nested array whose index 0 is the display name
			// string and index 1 is the float ratio.
			TypedArray fontSizeAttributes = resources.obtainTypedArray(fontSize);
			String fontName = resources.getString(fontSizeAttributes.getResourceId(0, -1));
			TypedValue outValue = new TypedValue();
			resources.getValue(fontSizeAttributes.getResourceId(1, -1), outValue, true);
			float ratio = outValue.getFloat();
			fontSizes.add(new FontSize(fontName, ratio));
			fontSizeAttributes.recycle();
		}
		fontSizesArray.recycle();
		return fontSizes;
	}

}
