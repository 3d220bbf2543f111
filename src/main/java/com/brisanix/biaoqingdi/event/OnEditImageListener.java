/*
 * Callbacks a host offers its fragments: handle an edit event, open an album's pictures, track the
 * current fragment, mark a tab and return its Activity.
 */
package com.brisanix.biaoqingdi.event;

import android.app.Activity;
import android.support.v4.app.Fragment;

public interface OnEditImageListener {
    void onEdit(EditImageEvent event);
    void showAlbumPicList(String albumid, String albumName);
    void setCurrentFragment(Fragment fragment);
    void activeTab(int tabid, boolean forAction);
    Activity getMyActivity();
}
