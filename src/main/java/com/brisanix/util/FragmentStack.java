package com.brisanix.util;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A Stack of Fragments. The static map holds one stack per string key.
 */
public class FragmentStack extends Stack<Fragment> {

    private static final Map<String, FragmentStack> stacks = new HashMap<String, FragmentStack>();

    public static synchronized void push(String key, Fragment fragment) {
    }

}
