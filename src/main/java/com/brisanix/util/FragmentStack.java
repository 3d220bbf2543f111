/*
 * Keeps one fragment stack per string key in a static map shared by the whole process. Both
 * methods are synchronized on the class, so looking up a stack and creating it happen as one step,
 * while calls on a returned stack use only that stack's own lock.
 */
package com.brisanix.util;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FragmentStack extends Stack<Fragment> {

    private static final Map<String, FragmentStack> stacks = new HashMap<String, FragmentStack>();

    public static synchronized void push(String key, Fragment fragment) {
        getStack(key).push(fragment);
    }

    /**
     * The stack kept for key, made empty on first use.
     */
    public static synchronized FragmentStack getStack(String key) {
        FragmentStack stack = stacks.get(key);
        if (stack == null) {
            stack = new FragmentStack();
            stacks.put(key, stack);
        }
        return stack;
    }

}
