/*
 * Merges a jar's code into an existing class loader by reflection on the loader's internal fields.
 * addJarToClassLoaderList first loads the jar with a new DexClassLoader. It then joins that
 * loader's dex element array with the target loader's and writes the result back into the target's
 * path list, so lookups through the target also find the jar's classes. When native libraries are
 * extracted, their directory is also added to the target's native path; concat, find, field and
 * setField are the reflective helpers.
 */
package com.galtenor.kxqp.pay.util;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a jar (its dex, and its native libraries extracted to libDir) to an existing class
 * loader, so that the jar's classes resolve through the app's own loader.
 */
public class HackUtil {
    private static final String TAG = "HackUtil";

    /**
     * Returns the class loader the jar was added to, or null on failure. The jar's dex elements
     * are placed at the front (prepend) or the end of the loader's path list.
     */
    public static ClassLoader addJarToClassLoaderList(String jarPath, String optDir, String libDir,
                                                      ClassLoader loader, boolean prepend, boolean needExtract) {
        File jar = new File(jarPath);
        if (!jar.exists() || loader == null) {
            Log.d(TAG, "jar absent: " + jarPath);
            return null;
        }
        try {
            // The new loader has loader as its parent and serves only as a carrier: its dex
            // elements are taken, and the caller keeps using loader.
            ClassLoader jarLoader = (ClassLoader) Class.forName("dalvik.system.DexClassLoader")
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jarPath, optDir, needExtract ? libDir : null, loader);
            Object targetList = field(loader, "pathList");
            Object sourceList = field(jarLoader, "pathList");
            // Lookups scan the array in order, so with prepend the jar's classes win over
            // same-named classes already in loader.
            Object merged = prepend
                    ? concat(field(sourceList, "dexElements"), field(targetList, "dexElements"))
                    : concat(field(targetList, "dexElements"), field(sourceList, "dexElements"));
            setField(targetList, "dexElements", merged);
            if (needExtract) {
                List<File> libs = new ArrayList<File>();
                libs.add(new File(libDir));
                // Runs only with needExtract, where libDir was also given to DexClassLoader. A
                // failure here lands in the catch and returns null, while the dex merge above
                // stays in place.
                Method add = targetList.getClass().getDeclaredMethod("addNativePath", java.util.Collection.class);
                add.setAccessible(true);
                add.invoke(targetList, libs);
            }
            return loader;
        } catch (Throwable e) {
            Log.d(TAG, "add jar failed: " + e);
            return null;
        }
    }

    private static Object concat(Object first, Object second) {
        int a = Array.getLength(first), b = Array.getLength(second);
        // The result keeps the first array's element type. For example, lengths 2 and 3 give a
        // 5-element array with first's elements at 0 to 1 and second's at 2 to 4.
        Object result = Array.newInstance(first.getClass().getComponentType(), a + b);
        System.arraycopy(first, 0, result, 0, a);
        System.arraycopy(second, 0, result, a, b);
        return result;
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        // Walks up the class chain because pathList is declared on a superclass of the concrete
        // loader class.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object field(Object target, String name) throws Exception {
        return find(target, name).get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        find(target, name).set(target, value);
    }
}
