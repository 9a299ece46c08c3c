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

    private int mTotalWidth = 0;

    private int keyHeight;

    private int noOfRows;

    /**
     * Lays out xml keys per row, or all keys in one row when xml is -1. Each key's width is
     * proportional to its label length within its row.
     */
    public CustomKeyboard(Context context, int layoutTemplateResId, Map<Integer, String> keyCode, int xml) {
        super(context, layoutTemplateResId);
        Row row;
        int rowIndex = 0;
        int index = 0;
        int rowWidth = 0;
        int prevValue = 0;
        int columnWidth = 0;
        keyHeight = (int) context.getResources().getDimension(R.dimen.custom_keyboard_key_height);
        // Holds the screen width in pixels, which every row spans.
        int maxKeysPerRow = UiUtils.getDisplayMetric(context).widthPixels;
        row = createKeyBoardRow(maxKeysPerRow);
        int columnCount = xml == -1 ? Integer.MAX_VALUE : xml;
        // For example, 10 keys with xml = 4 give ceil(2.5) = 3 rows.
        noOfRows = (int) Math.ceil(((double) keyCode.size()) / ((double) columnCount));
        // Both arrays come from the same map, so index i in each refers to the same entry.
        Integer keyCodes[] = keyCode.keySet().toArray(new Integer[0]);
        String[] keys = keyCode.values().toArray(new String[0]);
        int totalChar = 0;
        // Sums the label lengths of the first row; later rows recompute this when they start.
        for (int i = 0; i < Math.min(columnCount, keys.length); i++) {
            if (i < keys.length) {
                totalChar += keys[i].length();
            }
        }
        for (rowIndex = 0; rowIndex < keys.length; rowIndex++) {
            // Starts a new row once columnCount keys are placed. y moves down by the row height
            // plus the vertical gap.
            if (columnWidth >= columnCount) {
                index += row.defaultHeight;
                index += row.verticalGap;
                row = createKeyBoardRow(maxKeysPerRow);
                int rowFinishIndex = rowIndex + xml;
                totalChar = 0;
                for (int sumStart = rowIndex; sumStart < rowFinishIndex; sumStart++) {
                    if (sumStart < keys.length) {
                        String key = keys[sumStart];
                        totalChar += key.length();
                    }
                }
                columnWidth = 0;
                prevValue = 0;
                rowWidth = 0;
            }
            Key key = new Key(row);
            key.x = rowWidth;
            key.y = index;
            key.gap = getHorizontalGap();
            // For example, width 1080 and a row with 12 label characters in total give a
            // 3-character key 3 * 1080 / 12 = 270, minus the gap. Integer division truncates.
            int width = (keys[rowIndex].length() * maxKeysPerRow);
            int factoredWidth = width / totalChar;
            key.width = factoredWidth - getHorizontalGap();
            key.label = keys[rowIndex];
            // The row's last key, or the final key overall, takes the remaining width, which
            // absorbs rounding. Three keys with 1080 px and 350 px before give 1080 - 700 - 1 =
            // 379.
            if (columnWidth == columnCount - 1 || keys.length - 1 == rowIndex) {
                key.width = maxKeysPerRow - prevValue - 1;
            } else {
                key.width = factoredWidth - getHorizontalGap();
            }
            prevValue += key.width;
            key.height = keyHeight;
            key.codes = new int[]{keyCodes[rowIndex]};
            rowWidth += key.width + key.gap;

            getKeys().add(key);
            // Widest row seen so far; getMinWidth returns it.
            if (rowWidth > mTotalWidth) {
                mTotalWidth = rowWidth;
            }

            columnWidth++;
        }

    }

    public CustomKeyboard(Context context, int layoutTemplateResId, List<List<KeyCodeDto>> keyCodes) {
        super(context, layoutTemplateResId);
        buildLayoutKeys(context, keyCodes);
    }

    public Row createKeyBoardRow(int maxKeysPerRow) {
        Row row = new Row(this);
        row.defaultHeight = keyHeight;
        row.defaultWidth = maxKeysPerRow;
        row.defaultHorizontalGap = getHorizontalGap();
        row.verticalGap = getVerticalGap();
        return row;
    }

    @Override
    public int getHeight() {
        // Vertical gaps between rows are not counted.
        return keyHeight * noOfRows;
    }

    @Override
    public int getMinWidth() {
        return mTotalWidth;
    }


    /**
     * Each inner list is one row. A label containing "." (other than "." alone) is an image name:
     * it counts double and is drawn as an icon. With 9 keys, one of them an icon, sumWeight is 10.
     * On 1080 px a plain key is 108 - gap and the icon key is 216 - gap.
     */
    public void buildLayoutKeys(Context context, List<List<KeyCodeDto>> keyCodeDto) {
        mTotalWidth = 0;
        keyHeight = (int) context.getResources().getDimension(R.dimen.custom_keyboard_key_height);
        int maxKeysPerRow = UiUtils.getDisplayMetric(context).widthPixels;
        noOfRows = keyCodeDto.size();
        int rowIndex = 0;
        int rowBreakIndex = 0;
        int index = 0;
        for (rowIndex = 0; rowIndex < keyCodeDto.size(); rowIndex++) {
            Row row = createKeyBoardRow(maxKeysPerRow);
            List<KeyCodeDto> keyList = keyCodeDto.get(rowIndex);
            int sumWeight = 0;
            for (KeyCodeDto dto : keyList) {
                String code = dto.getLabel();
                if (code.contains(".") ) {
                    if (!code.equals(".")) {
                        sumWeight++;
                    }
                }
                sumWeight++;
            }
            int rowWidth = 0;
            rowBreakIndex = 0;
            int prevValue = 0;
            for (KeyCodeDto dto : keyList) {
                String code = dto.getLabel();
                Key key = new Key(row);
                key.x = rowWidth;
                key.y = index;
                key.gap = getHorizontalGap();
                if (code.contains(".") && !code.equals(".")) {
                    key.width = (maxKeysPerRow / sumWeight) * 2 - getHorizontalGap();
                    key.icon = ResourceDisplayUtils.getDrawable(code, context, false);
                } else {
                    key.width = (maxKeysPerRow / sumWeight) - getHorizontalGap();
                    key.label = code.toUpperCase(Locale.getDefault());
                }
                key.height = keyHeight;
                key.codes = new int[]{dto.getCode()};
                rowWidth += key.width + key.gap;
                getKeys().add(key);
                if (rowWidth > mTotalWidth) {
                    mTotalWidth = rowWidth;
                }
                // Runs after rowWidth and mTotalWidth were updated, so those keep this key's
                // proportional width.
                if (rowBreakIndex == keyList.size() - 1) {
                    key.width = maxKeysPerRow - prevValue - 1;
                }
                prevValue += key.width;
                rowBreakIndex++;
            }
            index += row.defaultHeight;
            index += row.verticalGap;
        }
    }
}
