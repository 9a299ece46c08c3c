/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.world;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of one type in a world.
 */
public class BeyondarObjectList {

    private final int type;
    private final List<BeyondarObject> objects = new ArrayList<BeyondarObject>();

    BeyondarObjectList(int type) {
        this.type = type;
    }

    void add(BeyondarObject object) {
        objects.add(object);
    }

    public int size() {
        return objects.size();
    }

    public BeyondarObject get(int index) {
        return objects.get(index);
    }

    /** Returns the object type this list holds. */
    public int getType() {
        return type;
    }
}
