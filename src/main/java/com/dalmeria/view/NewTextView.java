/*
 * A TextView that takes its typeface from a font asset chosen by a numeric thickness id and can
 * draw its text as a stroked outline beneath the normal fill. The constructors read the thickness,
 * outline width, outline color and text size, then apply the typeface through the nested TypeFace
 * cache. That cache loads each asset once per id and keeps it in a static map shared by all
 * instances. When the outline width is positive, onDraw switches the paint between stroke and fill
 * around two calls to the superclass draw and restores the text colors between them.
 */
package com.dalmeria.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.HashMap;
import java.util.Map;

public class NewTextView extends TextView {

	private Context context = null;

	private int textThickness       = 4;

	private int outlineTextSize     = 0;
	private String textFor          = "";
	private int outlineTextColor;

	/**
	 * The size goes through setTextSize with unit code 1, which is TypedValue.COMPLEX_UNIT_DIP.
	 */
	public NewTextView(Context context, int thickness, int textFor) {
		super(context);
		this.context = context;

		setThickness(thickness);
		setTextSize(1, textFor);
	}
	
	public NewTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context  = context;

		// customAttributes
		TypedArray a      = context.obtainStyledAttributes(attrs, R.styleable.NewTextView);
		
		try{
			// The defaults are a thickness of 4 (the light font), an outline width of 0 (no
			// outline) and a color resource of -1 (the outline uses the text's own colors).
			textThickness = a.getInt(3, 4);

			outlineTextSize = a.getInt(1, 0);
			outlineTextColor=a.getResourceId(0, -1);
			textFor = a.getString(2);

			setThickness(textThickness);
			// A missing size or the string "-1" leaves the size from XML or the theme. Any other
			// string is parsed as a float, and a non-numeric one throws NumberFormatException.
			if(textFor != null && !textFor.equals("-1"))
			setTextSize(1, Float.parseFloat(textFor));
		} finally {
			// This runs in finally, so the TypedArray is recycled even when the size fails to
			// parse.
			a.recycle();
		}
	}

	private void setThickness(int thicknessId) {
		// In the layout editor preview no custom typeface is set, and the view keeps its default.
		if (isInEditMode()) {
			return;
		}
		setTypeface(TypeFace.getTypeface(context, thicknessId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (outlineTextSize > 0) {
			// The original colors are captured before the stroke pass changes them, so the fill
			// pass can restore them.
			ColorStateList textColor = getTextColors();

			if (outlineTextColor != -1) {
				setTextColor(context.getResources().getColor(outlineTextColor));
			}else {
				setTextColor(textColor);
			}

			// The outline is drawn first as a stroke of outlineTextSize pixels. The fill pass is
			// then drawn over it, which leaves only the outer part of the stroke visible.
			getPaint().setStrokeWidth(outlineTextSize);
			getPaint().setStyle(Paint.Style.STROKE);
			super.onDraw(canvas);

			setTextColor(textColor);
			getPaint().setStrokeWidth(0);
			getPaint().setStyle(Paint.Style.FILL);
			super.onDraw(canvas);
		}else {
			super.onDraw(canvas);
		}
	}

	static class TypeFace {
		private static final Map<Integer, Typeface> typefaceMap = new HashMap<Integer, Typeface>();

		public static Typeface getTypeface(Context context, int thicknessId) {
			// Entries are keyed by thickness id and never removed, so each asset is read at most
			// once per id for the life of the process.
			if (typefaceMap.containsKey(thicknessId)) {
				return typefaceMap.get(thicknessId);
			}
			switch(thicknessId) {
			case 0:
				typefaceMap.put(0, Typeface.createFromAsset(context.getAssets(), "roboto_black.ttf"));
				break;
			case 1:
				typefaceMap.put(1, Typeface.createFromAsset(context.getAssets(), "roboto_bold.ttf"));
				break;
			case 2:
				typefaceMap.put(2, Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf"));
				break;
			case 3:
				typefaceMap.put(3, Typeface.createFromAsset(context.getAssets(), "roboto_regular.ttf"));
				break;
			case 4:
				typefaceMap.put(4, Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf"));
				break;
			case 5:
				typefaceMap.put(5, Typeface.createFromAsset(context.getAssets(), "roboto_thin.ttf"));
				break;
			case 6:
				typefaceMap.put(6, Typeface.createFromAsset(context.getAssets(), "icon_font.ttf"));
				break;
			default:
				// unknown thickness falls back to the light font
				typefaceMap.put(thicknessId, Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf"));
			}
			return typefaceMap.get(thicknessId);
		}
	}
}
