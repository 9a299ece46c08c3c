/*
 * A TextView that is inflated with attributes applies a custom font through a utility and records
 * the font family name from its styled attributes. A bare family name is resolved to a stored
 * value through the default shared preferences.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class CustomTextView extends TextView {

    private String familyName;

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Instances built from code skip init, so no custom font is applied and getFamilyName returns
     * null.
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        UiUtils.setCustomFont(this, context, attrs, R.styleable.com_fenvovio_treasurehunt_ui_CustomTextView, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_fenvovio_treasurehunt_ui_CustomTextView);
        // Index 0 of the styleable array is read as the family name, which is null when the
        // attribute is absent.
        familyName = a.getString(0);
        a.recycle();

        if (StringUtils.isEmpty(familyName))
            return;

        // a family name without a file extension is a key into the preferences
        final SharedPreferences settings = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        if (!this.familyName.contains(".")) {
            // A key with no stored value leaves familyName null.
            this.familyName = settings.getString(this.familyName, null);
        }
    }
}
