/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.world;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Container of the objects shown in the AR view, kept in one list per object type.
 */
public class World {

    /** Type of objects added without a type. */
    public static final int DEFAULT_TYPE = 0;

    private final List<BeyondarObjectList> lists = new ArrayList<BeyondarObjectList>();

    public World(Context context) {
        // The context is not needed: this stand-in loads no images or textures.
    }

    /** Adds the object to the list of the default type. */
    public void addBeyondarObject(BeyondarObject object) {
        BeyondarObjectList list = getBeyondarObjectList(DEFAULT_TYPE);
        if (list == null) {
            list = new BeyondarObjectList(DEFAULT_TYPE);
            lists.add(list);
        }
        list.add(object);
    }

    /** Returns the list of the given type, or null when no object of that type was added. */
    public BeyondarObjectList getBeyondarObjectList(int type) {
        for (BeyondarObjectList list : lists) {
            if (list.getType() == type) {
                return list;
            }
        }
        return null;
    }

    /** Returns all object lists. */
    public List<BeyondarObjectList> getBeyondarObjectLists() {
        return lists;
    }
}
