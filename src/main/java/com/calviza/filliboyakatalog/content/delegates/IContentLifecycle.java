package com.calviza.filliboyakatalog.content.delegates;

import com.calviza.filliboyakatalog.content.IContent;

public interface IContentLifecycle
{
	// Informs whether a content's view is fully loaded
	public static interface OnReadyToDisplayListener
	{
		public void onReadyToDisplay(IContent content, boolean isReadyToDisplay);
	}

	/**
	 * Declaration order is significant: callers compare ordinals, so new states must keep the
	 * ranges ordered from outermost to innermost.
	 */
	public static enum LifecycleState
	{
		EXIT_FAR,// <- just exited out of last priority range (far)
		OUTSIDE,// <- view is outside near priority range
		FAR,// <- view is inside far priority range
		NEAR,// <- view is inside near priority range
		IN_VIEW// <- view is inside primary priority range
	}

	public void onOutside();

	public void onFar(int subPriority);

	public void onNear(int subPriority);

	public void onInView();

	public void onExitFar();

	public void onFocus();

	public void onUnfocus();

	public LifecycleState getLifecycleState();

	public boolean isFocused();

	public void setReadyToDisplay(boolean ready);

	public void setOnReadyToDisplayListener(OnReadyToDisplayListener listener);

	public boolean isReadyToDisplay();
}
