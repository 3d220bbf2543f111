/*
 * Host callbacks for an editor fragment's attach, detach and view creation, plus a request to show
 * the material selection screen.
 */
package com.brisanix.biaoqingdi.fragment.listener;

import com.brisanix.biaoqingdi.fragment.AbstractEditorFragment;

public interface ImgMakerFragmentListener {
	public void onEmojiEditorAttached(AbstractEditorFragment fragment);

	public void onEmojiEditorDetached();

	public void showSelectMaterialFragment();

	public void onViewCreated(AbstractEditorFragment fragment);
}
