package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.utils.UiUtils;

/**
 * this class is an override of the checked textview filed, in order to 
 * support custom font, which the original class does not. 
 */
public class CustomCheckedTextView extends CheckedTextView{
	
	/**
	 * Without attributes there is no font to read, so the default typeface stays.
	 */
	public CustomCheckedTextView(Context context) {
		super(context);
	}

	public CustomCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The font is read from the same styleable as CustomTextView.
		UiUtils.setCustomFont(this, context, attrs, R.styleable.com_fenvovio_treasurehunt_ui_CustomTextView, 0);
	}

	public CustomCheckedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		UiUtils.setCustomFont(this, context, attrs, R.styleable.com_fenvovio_treasurehunt_ui_CustomTextView, 0);

	}

}
