package com.fenvovio.treasurehunt.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drag and drop that works without the platform drag framework: {@link #startDragging(View, Object)}
 * shows a copy of the view under the finger and follows the rest of the gesture at window level;
 * registered drop zones are told when the finger enters or leaves them and when the view is
 * dropped on them.
 */
public class DragDropManager {

    /**
     * Callback of a drop zone. transferData is the payload given to startDragging.
     */
    public interface DropZoneListener {
        void onDragZoneEntered(View view, Object transferData);

        void onDragZoneLeft(View view, Object transferData);

        void onDropped(View view, Object transferData);
    }

    private static final float SHADOW_ALPHA = 0.7f;

    private final Activity activity;
    /** Weak keys, so zones of recycled cells do not stay registered. */
    private final Map<View, DropZoneListener> dropZones = new WeakHashMap<View, DropZoneListener>();

    private Window.Callback originalCallback;
    private ImageView shadow;
    private Object transferData;
    private View currentZone;

    public DragDropManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers a view as a drop zone; registering the same view again replaces its listener.
     */
    public void addDropZone(View view, DropZoneListener listener) {
        dropZones.put(view, listener);
    }

    /**
     * Starts dragging the given view with the given payload. Called while the finger is down on
     * the view; the drag ends when the finger is lifted. A call during a drag is ignored.
     */
    public void startDragging(View view, Object transferData) {
        if (shadow != null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        this.transferData = transferData;
        this.currentZone = null;

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shadow = new ImageView(activity);
        shadow.setImageBitmap(bitmap);
        shadow.setAlpha(SHADOW_ALPHA);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        shadow.setTranslationX(location[0]);
        shadow.setTranslationY(location[1]);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(shadow, new FrameLayout.LayoutParams(view.getWidth(), view.getHeight()));

        // The rest of the gesture is read before it reaches the views, by wrapping the window
        // callback (the activity) for the duration of the drag.
        final Window window = activity.getWindow();
        originalCallback = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchTouchEvent".equals(method.getName()) && shadow != null) {
                            onDragEvent((MotionEvent) args[0]);
                            return true;
                        }
                        try {
                            return method.invoke(originalCallback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    private void onDragEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveShadow(x, y);
                View zone = findZone(x, y);
                if (zone != currentZone) {
                    if (currentZone != null) {
                        notifyLeft(currentZone);
                    }
                    currentZone = zone;
                    if (zone != null) {
                        dropZones.get(zone).onDragZoneEntered(zone, transferData);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                View target = findZone(x, y);
                Object data = transferData;
                endDrag(event);
                if (target != null) {
                    dropZones.get(target).onDropped(target, data);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (currentZone != null) {
                    notifyLeft(currentZone);
                }
                endDrag(event);
                break;
            default:
                break;
        }
    }

    private void notifyLeft(View zone) {
        DropZoneListener listener = dropZones.get(zone);
        if (listener != null) {
            listener.onDragZoneLeft(zone, transferData);
        }
    }

    private void moveShadow(float rawX, float rawY) {
        int[] decorLocation = new int[2];
        shadow.getRootView().getLocationOnScreen(decorLocation);
        shadow.setTranslationX(rawX - decorLocation[0] - shadow.getWidth() / 2f);
        shadow.setTranslationY(rawY - decorLocation[1] - shadow.getHeight() / 2f);
    }

    /** Returns the shown drop zone under the given screen point, or null. */
    private View findZone(float rawX, float rawY) {
        int[] location = new int[2];
        for (View zone : new ArrayList<View>(dropZones.keySet())) {
            if (zone == null || !zone.isShown()) {
                continue;
            }
            zone.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + zone.getWidth()
                    && rawY >= location[1] && rawY < location[1] + zone.getHeight()) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Removes the drag copy, gives the window its callback back and cancels the gesture in the
     * view hierarchy, which never saw its end.
     */
    private void endDrag(MotionEvent event) {
        ((ViewGroup) shadow.getParent()).removeView(shadow);
        shadow = null;
        currentZone = null;
        transferData = null;
        activity.getWindow().setCallback(originalCallback);
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        originalCallback.dispatchTouchEvent(cancel);
        cancel.recycle();
        originalCallback = null;
    }
}
