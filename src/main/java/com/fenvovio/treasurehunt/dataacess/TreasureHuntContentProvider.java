/*
 * Exposes several helper objects to other callers through ContentProvider.call, which invokes
 * their public methods by name using reflection. onCreate creates one instance of each helper, and
 * every later call shares them. call reads the parameter types and values from the bundle and
 * picks a helper by its simple class name. It stores the return value under "result".
 * SharedPreferences writes take their own path: "commit" and "apply" replay a list of editor
 * commands and then commit. query, insert, update and delete do no work, and getType recognises
 * only the provider's one content path.
 */
package com.fenvovio.treasurehunt.dataacess;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.EditorCommandBean;
import com.fenvovio.treasurehunt.manager.ServiceManager;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.SecurePreferences;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class TreasureHuntContentProvider extends ContentProvider {

    /**
     * These helper fields stay null until onCreate fills them, and call dispatches to them
     * afterwards.
     */
    private TreasureHuntSqlLiteAccess sqlLiteAccess = null;
    private SecurePreferences securePreferences = null;
    private SharedPreferences sharedPreferences = null;
    private ResourceUtils resourceUtils;
    private ServiceManager serviceManager;

    /**
     * The UriMatcher returns this code for the bare content path and for any single segment under
     * it.
     */
    static final int uriCode = 1;

    public TreasureHuntContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not handled: the method reports zero rows and ignores its arguments.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // A new matcher is built on each call, so the authority string resource is read every
        // time.
        switch (getUriMatcher().match(uri)) {
            case uriCode:
                return "vnd.android.cursor.dir/vnd.com.fenvovio.treasurehunt";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Registers two patterns under the authority taken from resources: the path itself, and the
     * path plus one trailing segment of any text. Both map to uriCode.
     */
    private UriMatcher getUriMatcher() {
        String contentPath = "treasurehuntcp";
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(getContext().getString(R.string.content_provider_authority), contentPath, uriCode);
        uriMatcher.addURI(getContext().getString(R.string.content_provider_authority), contentPath + "/*", uriCode);

        return uriMatcher;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Each helper is built once per provider instance and reused by every call below.
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(getContext());
        securePreferences = new SecurePreferences(getContext(), "securepref.xml", SecurePreferences.installSecret(getContext()), false);
        resourceUtils = new ResourceUtils(getContext());
        sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(getContext());
        serviceManager = new ServiceManager(getContext());
        return false;
    }

    @Override
    public Bundle call(String methodName, String moduleToCall, Bundle arguments) {
        // The bundle is returned even when no module name matches, in which case it is empty.
        Bundle result = new Bundle();
        // paramTypes may arrive as a Class[] or as an Object[] holding Class elements; either is
        // normalised to Class[], and anything else becomes null.
        Object extraParameters = getClassArrayFromObjectArray(arguments.get("paramTypes"));
        // Values for the invoked method, in the same order as paramTypes. The arguments bundle
        // must not be null, because reading it here would throw NullPointerException.
        Object[] params = (Object[]) arguments.get("params");

        // moduleToCall is matched against simple class names such as "ServiceManager". A null
        // value throws NullPointerException, and an unknown name leaves the result empty.
        if (moduleToCall.equals(TreasureHuntSqlLiteAccess.class.getSimpleName())) {
            callClassMethod(TreasureHuntSqlLiteAccess.class, sqlLiteAccess, methodName, result, extraParameters, params);
        } else if (moduleToCall.equals(SecurePreferences.class.getSimpleName())) {
            callClassMethod(SecurePreferences.class, securePreferences, methodName, result, extraParameters, params);
        } else if (moduleToCall.equals(ResourceUtils.class.getSimpleName())) {
            callClassMethod(ResourceUtils.class, resourceUtils, methodName, result, extraParameters, params);
        } else if (moduleToCall.equals(SharedPreferences.class.getSimpleName())) {
            // SharedPreferences gets its own handler because writes must go through an Editor
            // rather than a single reflective call.
            callSharedPreferencesMethod(methodName, result, extraParameters, params);
        } else if (moduleToCall.equals(ServiceManager.class.getSimpleName())) {
            callClassMethod(ServiceManager.class, serviceManager, methodName, result, extraParameters, params);
        }

        return result;
    }

    private void callSharedPreferencesMethod(String methodName, Bundle result, Object extraParameters, Object[] params) {
        try {
            // Both "commit" and "apply" are carried out with commit, so the write finishes before
            // call returns.
            if (methodName.equals("commit") || methodName.equals("apply")) {
                // params[0] must be a List of EditorCommandBean. When params is null nothing is
                // written, and the method still returns without a result.
                if (params != null) {
                    List<EditorCommandBean> parameter = (List<EditorCommandBean>) params[0];
                    SharedPreferences.Editor preEditor = sharedPreferences.edit();
                    // Commands go onto one editor in list order. Unknown command names are
                    // skipped. A value of the wrong type throws ClassCastException, which the
                    // catch below wraps.
                    for (EditorCommandBean command : parameter) {
                        String commandMethod = command.getCommand();
                        String key = command.getcKey();
                        Object value = command.getcValue();
                        if (commandMethod.equals("putString"))
                            preEditor.putString(key, (String) value);
                        else if (commandMethod.equals("putStringSet"))
                            preEditor.putStringSet(key, (Set) value);
                        else if (commandMethod.equals("putInt"))
                            preEditor.putInt(key, (Integer) value);
                        else if (commandMethod.equals("putLong"))
                            preEditor.putLong(key, (Long) value);
                        else if (commandMethod.equals("putFloat"))
                            preEditor.putFloat(key, (Float) value);
                        else if (commandMethod.equals("putBoolean"))
                            preEditor.putBoolean(key, (Boolean) value);
                        else if (commandMethod.equals("remove"))
                            preEditor.remove(key);
                        else if (commandMethod.equals("clear"))
                            preEditor.clear();
                    }
                    // Following the Android Editor contract, a clear in the list takes effect
                    // before the puts and removes in the same commit, whatever its position.
                    preEditor.commit();
                }
                return;
            }
            //1. get the class; 2. the method to call; 3. the parameters types; 4. object instance
            Class[] paramObjectClasses = (Class[]) extraParameters;
            // Reads are looked up as public SharedPreferences methods; for example, getString uses
            // paramTypes {String.class, String.class} and is invoked on the default store.
            Method method = SharedPreferences.class.getMethod(methodName, paramObjectClasses);
            // The return value must be Serializable or null, or the cast throws.
            result.putSerializable("result", (Serializable) method.invoke(sharedPreferences, params));
        } catch (Exception e) {
            // Any lookup, cast or invoked-method failure reaches the caller as a RuntimeException,
            // with the original exception as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds a public method on objectClass by name and exact parameter types, invokes it on
     * objectInstance, and puts the return value under "result".
     */
    private void callClassMethod(Class<?> objectClass, Object objectInstance, String methodName, Bundle result, Object extraParameters, Object[] params) {
        try {
            //1. get the class; 2. the method to call; 3. the parameters types; 4. object instance
            Class[] paramObjectClasses = (Class[]) extraParameters;
            // getMethod needs the exact declared types: a method taking int must be described by
            // int.class, not Integer.class. Null types mean a no-argument method.
            Method method = objectClass.getMethod(methodName, paramObjectClasses);
            result.putSerializable("result", (Serializable) method.invoke(objectInstance, params));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the raw paramTypes value into the Class[] that getMethod expects.
     */
    private Class[] getClassArrayFromObjectArray(Object extraParameters) {
        if (extraParameters instanceof Class[]) {
            return (Class[]) extraParameters;
        }

        //The problem is to convert parameter['paramTypes'] to Class[]
        if (extraParameters instanceof Object[]) {
            // Each element is cast to Class. A non-Class element throws ClassCastException, and
            // because this runs before the try blocks, the exception leaves call unwrapped.
            Object[] objectArray = (Object[]) extraParameters;
            Class[] objectClasses = new Class[objectArray.length];
            for (int i = 0; i < objectArray.length; i++) {
                objectClasses[i] = (Class) objectArray[i];
            }
            return objectClasses;
        }
        // Any other input, including null, gives null, which getMethod treats as an empty
        // parameter list.
        return null;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Queries are not served; the method always returns null.
        return null;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Updates are not handled and report zero rows.
        return 0;
    }

}
