/*
 * Builds a NativeAdapter from a class name by reflection. The static createAdapter hands the work
 * to one shared factory instance, whose protected instantiate does the loading and construction.
 */
package com.dorlelor.adsdk.adapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AdapterFactory {

    private static AdapterFactory instance = new AdapterFactory();

    public static NativeAdapter createAdapter(String classname) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return instance.instantiate(classname);
    }

    protected NativeAdapter instantiate(String classname) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Class.forName loads the named class, and asSubclass throws ClassCastException if it does
        // not extend NativeAdapter; making the no-argument constructor accessible lets a
        // non-public constructor work as well.
        Class<? extends NativeAdapter> newNativeClass = Class.forName(classname).asSubclass(NativeAdapter.class);
        Constructor<? extends NativeAdapter> constructor = newNativeClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
