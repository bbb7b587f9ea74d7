/*
 * Saves SharedPreferences edits with apply when the Editor class has that method, found once by
 * reflection. It falls back to the synchronous commit when apply is absent or when the reflective
 * call fails.
 */
package com.brilerel.link.ble;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class EditorCompat {
    /**
     * Null when apply is absent; resolved once at class load and shared by every call.
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            Method method = applyMethod;
            if (method != null) {
                method.invoke(editor);
                return;
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        // Reached only when apply was missing or its invocation threw; the boolean that commit
        // returns is discarded.
        editor.commit();
    }
}
