package com.nokia.xpress.livepage;

public interface LivePageViewListener {
	public void onLivePageScroll(int pageFirstItemIndex);
	public void onFullStoryClicked(String URL);
}
