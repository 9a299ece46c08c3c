package com.fenvovio.treasurehunt.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Edit mode of the game (default preference editMode): the views a screen lists in its
 * EditModeBuilder open a small dialog that edits the listed field of the screen configuration
 * (EditModeType text, image, audio, beacon, coordinates) or of the game configuration (themetext).
 * Entries with a snackbar show a tappable banner in the given parent instead of using a view.
 * Edits change the configuration objects of the running screen, the views showing them and the stored game.
 */
public class EditGameUtils {

    private static final String SNACK_BAR_TAG = "EditGameUtils.snackBar";
    private static final String BEACON_FIELD = "beaconId";
    private static final String ROUTE_MAP_FIELD = "routeMap";
    private static final String PREVIEW_IMAGE_FIELD = "previewImage";
    private static final int SNACK_BAR_COLOR = 0xCC333333;
    private static final int SNACK_BAR_PADDING_DP = 12;

    /** Receives the text confirmed in the edit dialog. */
    private interface OnEdited {
        void edited(String value);
    }

    /**
     * In edit mode, makes every listed view (or snackbar banner) open the edit dialog of its
     * field; does nothing otherwise.
     */
    public static void enterEditModeClickEvents(List<EditModeDto> editModes, final GameConfigDto gameConfig,
                                                final ScreenConfigDto screenConfig, final Activity activity) {
        enterEditModeClickEvents(editModes, gameConfig, screenConfig, activity, activity.getWindow().getDecorView());
    }

    /** As above, with the views looked up under the given root (a dialog's content, for one). */
    public static void enterEditModeClickEvents(List<EditModeDto> editModes, final GameConfigDto gameConfig,
                                                final ScreenConfigDto screenConfig, final Activity activity, View root) {
        if (editModes == null || !isEditMode(activity)) {
            return;
        }
        for (final EditModeDto entry : editModes) {
            if (entry.getSnackBarParentId() != 0) {
                addSnackBar(activity, entry, gameConfig, screenConfig);
                continue;
            }
            View view = root.findViewById(entry.getViewId());
            if (view == null) {
                continue;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    editEntry(activity, entry, gameConfig, screenConfig, clicked);
                }
            });
        }
    }

    /**
     * In edit mode, a long press on the route map opens the edit dialog of the screen's route map
     * image (routeMap, or previewImage when the screen has no route map) and shows the new image.
     */
    public static void addEditModeTouchEventForRouteMap(final Activity activity, final GameConfigDto gameConfig,
                                                        final ScreenConfigDto screenConfig) {
        final WebView webView = (WebView) activity.findViewById(R.id.webView2);
        if (webView == null || screenConfig == null || !isEditMode(activity)) {
            return;
        }
        final String field = StringUtils.isEmpty(screenConfig.getRouteMap()) ? PREVIEW_IMAGE_FIELD : ROUTE_MAP_FIELD;
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showEditDialog(activity, field, readField(screenConfig, field), new OnEdited() {
                    @Override
                    public void edited(String value) {
                        writeField(screenConfig, field, value);
                        new TreasureHuntSqlLiteAccess(activity).updateEditedFields(screenConfig, field);
                        if (!StringUtils.isEmpty(value)) {
                            ResourceDisplayUtils.loadUrl(activity, webView, value, gameConfig.getGameBackground());
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Keeps the edit-mode banner of the given parent above views added to it later.
     */
    public static void bringSnackBarToFront(Activity activity, int parentId) {
        View parent = activity.findViewById(parentId);
        if (parent == null) {
            return;
        }
        View snackBar = parent.findViewWithTag(SNACK_BAR_TAG);
        if (snackBar != null) {
            snackBar.bringToFront();
        }
    }

    private static boolean isEditMode(Context context) {
        return SharedPreferenceFactory.getDefaultSharedPreferences(context)
                .getBoolean(SharedPreferenceKeys.editMode.toString(), false);
    }

    private static void addSnackBar(final Activity activity, final EditModeDto entry, final GameConfigDto gameConfig,
                                    final ScreenConfigDto screenConfig) {
        View parentView = activity.findViewById(entry.getSnackBarParentId());
        if (!(parentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) parentView;
        TextView snackBar = (TextView) parent.findViewWithTag(SNACK_BAR_TAG);
        if (snackBar == null) {
            snackBar = new TextView(activity);
            snackBar.setTag(SNACK_BAR_TAG);
            snackBar.setBackgroundColor(SNACK_BAR_COLOR);
            snackBar.setTextColor(Color.WHITE);
            int padding = UiUtils.convertDpToPixels(SNACK_BAR_PADDING_DP, activity);
            snackBar.setPadding(padding, padding, padding, padding);
            parent.addView(snackBar, bottomLayoutParams(parent));
        }
        if (entry.getSnackBarTextId() != 0) {
            snackBar.setText(entry.getSnackBarTextId());
        }
        snackBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                editEntry(activity, entry, gameConfig, screenConfig, null);
            }
        });
        snackBar.bringToFront();
    }

    private static ViewGroup.LayoutParams bottomLayoutParams(ViewGroup parent) {
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            return params;
        }
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens the edit dialog of the entry's field and applies the confirmed value to the
     * configuration and to the view (null for snackbar entries).
     */
    private static void editEntry(final Activity activity, final EditModeDto entry, final GameConfigDto gameConfig,
                                  final ScreenConfigDto screenConfig, final View view) {
        EditModeType type = entry.getEditModeType();
        if (type == EditModeType.coordinates) {
            String current = screenConfig.getLatitude() + "," + screenConfig.getLongitude();
            showEditDialog(activity, activity.getString(R.string.edit_mode_coordinates_hint), current, new OnEdited() {
                @Override
                public void edited(String value) {
                    String[] parts = value.split(",");
                    try {
                        if (parts.length == 2) {
                            screenConfig.setLatitude(Float.parseFloat(parts[0].trim()));
                            screenConfig.setLongitude(Float.parseFloat(parts[1].trim()));
                            new TreasureHuntSqlLiteAccess(activity).updateEditedFields(screenConfig, "latitude", "longitude");
                        }
                    } catch (NumberFormatException e) {
                        // not two numbers: the coordinates stay as they were
                    }
                }
            });
            return;
        }
        final String field = type == EditModeType.beacon && StringUtils.isEmpty(entry.getHeaderId())
                ? BEACON_FIELD : entry.getHeaderId();
        if (StringUtils.isEmpty(field)) {
            return;
        }
        final Object target = type == EditModeType.themetext ? gameConfig : screenConfig;
        showEditDialog(activity, field, readField(target, field), new OnEdited() {
            @Override
            public void edited(String value) {
                writeField(target, field, value);
                new TreasureHuntSqlLiteAccess(activity).updateEditedFields(target, field);
                if (view instanceof ImageView) {
                    ResourceDisplayUtils.displayImage((ImageView) view, value, activity);
                } else if (view instanceof TextView && (type == EditModeType.text || type == EditModeType.themetext)) {
                    UiUtils.setHtmlText(value, (TextView) view, gameConfig);
                }
            }
        });
    }

    private static void showEditDialog(Activity activity, String field, String value, final OnEdited onEdited) {
        final EditText input = new EditText(activity);
        input.setText(value);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.edit_mode_dialog_title, field))
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEdited.edited(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel_action, null)
                .show();
    }

    /** Value of the bean property (getter get + Field) as text; "" when unreadable. */
    private static String readField(Object target, String field) {
        try {
            Method getter = target.getClass().getMethod("get" + capitalize(field));
            Object value = getter.invoke(target);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    /** Sets the String bean property (setter set + Field); ignored when there is none. */
    private static void writeField(Object target, String field, String value) {
        try {
            Method setter = target.getClass().getMethod("set" + capitalize(field), String.class);
            setter.invoke(target, value);
        } catch (Exception e) {
            // the field is not a String property of this configuration
        }
    }

    private static String capitalize(String field) {
        return field.substring(0, 1).toUpperCase(Locale.ENGLISH) + field.substring(1);
    }
}
