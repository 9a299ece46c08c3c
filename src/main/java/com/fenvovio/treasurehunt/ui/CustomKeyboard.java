/*
 * Builds an android Keyboard whose keys are created in code instead of from the XML template, in
 * one of two ways: from a code-to-label map split into rows of a fixed count, with widths
 * proportional to label length, or from a list of rows of KeyCodeDto, with widths split by weight
 * and icon keys twice as wide. Both ways give each row the full screen width, stretch the last key
 * of a row to close the gap left by integer rounding, and record the row count and widest row that
 * getHeight and getMinWidth report.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.KeyCodeDto;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomKeyboard extends Keyboard {

    /**
     * Widest accumulated row width, gaps included, seen while adding keys; getMinWidth returns it.
     */
    private int mTotalWidth = 0;

    private int keyHeight;

    private int noOfRows;

    /**
     * Lays out keysPerRow keys per row, or all keys in one row when keysPerRow is -1. Each key's
     * width is proportional to its label length within its row.
     */
    public CustomKeyboard(Context context, int layoutTemplateResId, Map<Integer, String> keyCode, int keysPerRow) {
        super(context, layoutTemplateResId);
        Row row;
        int keyIndex = 0;
        int rowY = 0;
        int rowWidth = 0;
        int prevValue = 0;
        int keysInRow = 0;
        keyHeight = (int) context.getResources().getDimension(R.dimen.custom_keyboard_key_height);
        int screenWidth = UiUtils.getDisplayMetric(context).widthPixels;
        row = createKeyBoardRow(screenWidth);
        int columnCount = keysPerRow == -1 ? Integer.MAX_VALUE : keysPerRow;
        // For example, 10 keys with keysPerRow = 4 give ceil(2.5) = 3 rows.
        noOfRows = (int) Math.ceil(((double) keyCode.size()) / ((double) columnCount));
        // Codes and labels are paired by array index, relying on the map's key set and values
        // iterating in the same order.
        Integer keyCodes[] = keyCode.keySet().toArray(new Integer[0]);
        String[] keys = keyCode.values().toArray(new String[0]);
        // Sum of label lengths in the first row; each key's share of the screen width is its label
        // length over this sum, so a row whose labels are all empty leaves it zero and the width
        // division throws.
        int totalChar = 0;
        for (int i = 0; i < Math.min(columnCount, keys.length); i++) {
            if (i < keys.length) {
                totalChar += keys[i].length();
            }
        }
        for (keyIndex = 0; keyIndex < keys.length; keyIndex++) {
            if (keysInRow >= columnCount) {
                rowY += row.defaultHeight;
                rowY += row.verticalGap;
                row = createKeyBoardRow(screenWidth);
                int rowFinishIndex = keyIndex + keysPerRow;
                totalChar = 0;
                // Recomputes the character sum for the row that starts at this key, stopping at
                // the end of the array for a short final row.
                for (int sumStart = keyIndex; sumStart < rowFinishIndex; sumStart++) {
                    if (sumStart < keys.length) {
                        String key = keys[sumStart];
                        totalChar += key.length();
                    }
                }
                keysInRow = 0;
                prevValue = 0;
                rowWidth = 0;
            }
            Key key = new Key(row);
            key.x = rowWidth;
            key.y = rowY;
            key.gap = getHorizontalGap();
            // For example with screenWidth 1080 and row labels A, BB, C (totalChar 4), BB gets
            // 2*1080/4 = 540 pixels before the gap is subtracted.
            int width = (keys[keyIndex].length() * screenWidth);
            int factoredWidth = width / totalChar;
            key.width = factoredWidth - getHorizontalGap();
            key.label = keys[keyIndex];
            // The last key of a row, or the final key overall, takes the width that is left,
            // screenWidth minus the widths placed so far minus one, so rounding never leaves a gap
            // at the right edge.
            if (keysInRow == columnCount - 1 || keys.length - 1 == keyIndex) {
                key.width = screenWidth - prevValue - 1;
            } else {
                key.width = factoredWidth - getHorizontalGap();
            }
            prevValue += key.width;
            key.height = keyHeight;
            key.codes = new int[]{keyCodes[keyIndex]};
            rowWidth += key.width + key.gap;

            getKeys().add(key);
            if (rowWidth > mTotalWidth) {
                mTotalWidth = rowWidth;
            }

            keysInRow++;
        }

    }

    public CustomKeyboard(Context context, int layoutTemplateResId, List<List<KeyCodeDto>> keyCodes) {
        super(context, layoutTemplateResId);
        buildLayoutKeys(context, keyCodes);
    }

    public Row createKeyBoardRow(int width) {
        Row row = new Row(this);
        row.defaultHeight = keyHeight;
        row.defaultWidth = width;
        row.defaultHorizontalGap = getHorizontalGap();
        row.verticalGap = getVerticalGap();
        return row;
    }

    @Override
    public int getHeight() {
        // Only rows times key height; vertical gaps between rows are not counted.
        return keyHeight * noOfRows;
    }

    @Override
    public int getMinWidth() {
        return mTotalWidth;
    }


    public void buildLayoutKeys(Context context, List<List<KeyCodeDto>> keyCodeDto) {
        // Reset so getMinWidth reflects only the rows built by this call.
        mTotalWidth = 0;
        keyHeight = (int) context.getResources().getDimension(R.dimen.custom_keyboard_key_height);
        int screenWidth = UiUtils.getDisplayMetric(context).widthPixels;
        noOfRows = keyCodeDto.size();
        int rowIndex = 0;
        int rowBreakIndex = 0;
        int rowY = 0;
        for (rowIndex = 0; rowIndex < keyCodeDto.size(); rowIndex++) {
            Row row = createKeyBoardRow(screenWidth);
            List<KeyCodeDto> keyList = keyCodeDto.get(rowIndex);
            // A label that contains a dot but is not exactly a dot is treated as a drawable name
            // and weighs two; every other key weighs one.
            int sumWeight = 0;
            for (KeyCodeDto dto : keyList) {
                String label = dto.getLabel();
                if (label.contains(".") ) {
                    if (!label.equals(".")) {
                        sumWeight++;
                    }
                }
                sumWeight++;
            }
            int rowWidth = 0;
            rowBreakIndex = 0;
            int prevValue = 0;
            for (KeyCodeDto dto : keyList) {
                String label = dto.getLabel();
                Key key = new Key(row);
                key.x = rowWidth;
                key.y = rowY;
                key.gap = getHorizontalGap();
                if (label.contains(".") && !label.equals(".")) {
                    // For example five keys, one of them an icon, give sumWeight 6, so on a
                    // 1080-pixel screen text keys get 180 and the icon key 360, each less the
                    // horizontal gap.
                    key.width = (screenWidth / sumWeight) * 2 - getHorizontalGap();
                    key.icon = ResourceDisplayUtils.getDrawable(label, context, false);
                } else {
                    key.width = (screenWidth / sumWeight) - getHorizontalGap();
                    // Text labels are shown upper-cased in the default locale, while the key code
                    // still comes unchanged from the DTO.
                    key.label = label.toUpperCase(Locale.getDefault());
                }
                key.height = keyHeight;
                key.codes = new int[]{dto.getCode()};
                rowWidth += key.width + key.gap;
                getKeys().add(key);
                if (rowWidth > mTotalWidth) {
                    mTotalWidth = rowWidth;
                }
                // The last key is widened only after rowWidth and mTotalWidth were updated, so the
                // reported minimum width uses its weighted width, not the stretched one.
                if (rowBreakIndex == keyList.size() - 1) {
                    key.width = screenWidth - prevValue - 1;
                }
                prevValue += key.width;
                rowBreakIndex++;
            }
            rowY += row.defaultHeight;
            rowY += row.verticalGap;
        }
    }
}
