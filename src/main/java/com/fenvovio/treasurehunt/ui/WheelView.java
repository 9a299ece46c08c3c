package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dto.DropDownItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: shows the descriptions of a list of {@link DropDownItem}s, with
 * {@code offset} rows visible above and below the selected row. After a scroll it snaps to the
 * nearest row, highlights it and tells the listener which entry is selected.
 */
public class WheelView extends ScrollView {

    /**
     * Told the selected entry after the wheel comes to rest.
     */
    public interface OnWheelViewListener {
        /**
         * @param selectedIndex index of the entry in the list given to setItems
         * @param item          the selected entry
         */
        void onSelected(int selectedIndex, DropDownItem item);
    }

    private static final int SELECTED_COLOR = 0xFF0288CE;
    private static final int UNSELECTED_COLOR = 0xFFBBBBBB;
    private static final float TEXT_SIZE_SP = 20;
    private static final int ROW_PADDING_DP = 15;
    /** Interval in milliseconds at which the scroll position is checked after a touch ends. */
    private static final int SCROLL_CHECK_DELAY = 50;

    private LinearLayout container;
    /** Entries with offset placeholders (null) before and after them. */
    private List<DropDownItem> rows = new ArrayList<DropDownItem>();
    private int offset = 1;
    /** Row index (in rows) of the selected entry. */
    private int selectedRow = 1;
    private int itemHeight;
    private int lastScrollY;
    private OnWheelViewListener listener;

    private final Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            if (scrollY != lastScrollY) {
                lastScrollY = scrollY;
                postDelayed(this, SCROLL_CHECK_DELAY);
                return;
            }
            if (itemHeight == 0) {
                return;
            }
            int remainder = scrollY % itemHeight;
            int divided = scrollY / itemHeight;
            if (remainder == 0) {
                selectedRow = divided + offset;
            } else if (remainder > itemHeight / 2) {
                selectedRow = divided + offset + 1;
                smoothScrollTo(0, scrollY - remainder + itemHeight);
            } else {
                selectedRow = divided + offset;
                smoothScrollTo(0, scrollY - remainder);
            }
            refreshRows();
            notifySelected();
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    /**
     * Sets how many rows are shown above and below the selected row. Call before setItems.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Shows the given entries and selects the one whose identifier equals selectedIdentifier
     * (ignoring case); the first entry is selected when none matches.
     */
    public void setItems(List<DropDownItem> items, String selectedIdentifier) {
        rows = new ArrayList<DropDownItem>();
        for (int i = 0; i < offset; i++) {
            rows.add(null);
        }
        rows.addAll(items);
        for (int i = 0; i < offset; i++) {
            rows.add(null);
        }

        selectedRow = offset;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIdentifier() != null
                    && items.get(i).getIdentifier().equalsIgnoreCase(selectedIdentifier)) {
                selectedRow = i + offset;
                break;
            }
        }

        container.removeAllViews();
        for (DropDownItem row : rows) {
            container.addView(createRow(row == null ? "" : row.getDescription()));
        }

        View first = container.getChildAt(0);
        first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = first.getMeasuredHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = itemHeight * (offset * 2 + 1);
            setLayoutParams(params);
        }
        refreshRows();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, (selectedRow - offset) * itemHeight);
            }
        });
    }

    /**
     * Sets the listener told about the selection after each scroll.
     */
    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Polls until the fling has stopped, then snaps to the nearest row.
            lastScrollY = getScrollY();
            removeCallbacks(scrollChecker);
            postDelayed(scrollChecker, SCROLL_CHECK_DELAY);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (itemHeight > 0) {
            // Highlights the row nearest to the middle while the wheel moves.
            int row = t / itemHeight + offset + (t % itemHeight > itemHeight / 2 ? 1 : 0);
            if (row != selectedRow && row < rows.size() - offset) {
                selectedRow = row;
                refreshRows();
            }
        }
    }

    private TextView createRow(String text) {
        TextView row = new TextView(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setSingleLine(true);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_PADDING_DP,
                getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    private void refreshRows() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i == selectedRow ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    private void notifySelected() {
        if (listener != null && selectedRow >= offset && selectedRow < rows.size() - offset) {
            listener.onSelected(selectedRow - offset, rows.get(selectedRow));
        }
    }
}
