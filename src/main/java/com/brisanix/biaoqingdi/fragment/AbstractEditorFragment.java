/*
 * Base for editor fragments that ties each one to its host Activity. On attach it registers with
 * the Activity as the editor and as the current fragment, and on detach it unregisters. Its own
 * OnEditImageListener methods do nothing or return defaults, so subclasses override only what they
 * need.
 */
package com.brisanix.biaoqingdi.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.brisanix.biaoqingdi.event.EditImageEvent;
import com.brisanix.biaoqingdi.event.OnEditImageListener;
import com.brisanix.biaoqingdi.fragment.listener.ImgMakerFragmentListener;

public abstract class AbstractEditorFragment extends Fragment implements OnEditImageListener {
	 protected ImgMakerFragmentListener listener;
 
	 @Override
     public void onAttach(Activity activity) {
		 super.onAttach(activity);
		 // The Activity is checked against each interface separately, so a host may implement
		 // either, both or neither.
		 if(activity instanceof ImgMakerFragmentListener){
			 listener = (ImgMakerFragmentListener)activity;
			 listener.onEmojiEditorAttached(this);
		 }
		 if(activity instanceof OnEditImageListener){
			 ((OnEditImageListener)activity).setCurrentFragment(this);
		 }
     }
 
     @Override
     public void onDetach() {
         super.onDetach();
         if(listener != null){
        	 listener.onEmojiEditorDetached();
        	 // The reference is cleared after the callback, so a detached fragment never calls the
        	 // old Activity again.
        	 listener = null;
         }
     }
 
     public void showSelectPicDialog() {
     }
     
	public void onEdit(EditImageEvent event){
 	}
     
     /**
      * Returns false because the base class has no popup to close.
      */
     public boolean hidePopWindow() {
		return false;
     }
     
     @Override
     public void showAlbumPicList(String albumid, String albumName){
    	 
     }
     
     public void setCurrentFragment(Fragment fragment) {
 		
 	}

 	public void activeTab(int tabid, boolean forAction) {
 		
 	}

 	public Activity getMyActivity() {
 		// Returns null while the fragment is not attached, as Fragment.getActivity does.
 		return getActivity();
 	}
 	
 	
 	
}
