/*
 * Abstract Binder base, with no members of its own, that the network and SQLite service classes
 * extend.
 */
package com.brisanix.biaoqingdi.service;

import android.os.Binder;

public abstract class DataService extends Binder {
}
