/*
 * Supplies the default autocomplete top-site list by overriding the base source's updateTopSites
 * hook with a fixed table of display name, http address and icon resource entries. The constructor
 * only passes the context up, and the list is rebuilt each time updateTopSites is called.
 */
package com.nokia.xpress.autocomplete.sources;

import android.content.Context;

import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.DefaultAutoCompleteAdapterSource;
import com.nokia.xpress.autocomplete.TopSite;

public class AdapterSource extends DefaultAutoCompleteAdapterSource {

	public AdapterSource(Context context) {
		super(context);
	}

	/*
	 * global sites list
	 */
	@Override
	public void updateTopSites(){
		
		// The length must equal the number of slots filled below. A 22nd entry without raising 21
		// throws ArrayIndexOutOfBoundsException, and raising it without filling the slot leaves a
		// null element. Each call assigns a new array instead of editing the old one.
		mTopSites = new TopSite[21];
		// Slots are filled in order from 0 to 20 with no gaps. Each entry pairs a label, a full
		// address and a drawable id.
		mTopSites[0] = new TopSite("Bing","http://m.bing.com",R.drawable.icon_bing);
		mTopSites[1] = new TopSite("Google","http://www.google.com",R.drawable.icon_google);
		mTopSites[2] = new TopSite("Yahoo!","http://yahoo.com",R.drawable.icon_yahoo);
		mTopSites[3] = new TopSite("Wikipedia","http://www.wikipedia.org",R.drawable.icon_wiki);
		mTopSites[4] = new TopSite("Facebook","http://m.facebook.com",R.drawable.icon_facebook);
		mTopSites[5] = new TopSite("Twitter","http://mobile.twitter.com",R.drawable.icon_twitter);
		mTopSites[6] = new TopSite("Linkedin","http://m.linkedin.com",R.drawable.icon_linkedin);
		mTopSites[7] = new TopSite("YouTube","http://m.youtube.com",R.drawable.icon_youtube);
		mTopSites[8] = new TopSite("BBC","http://m.bbc.co.uk",R.drawable.icon_bbc);
		mTopSites[9] = new TopSite("indiatimes","http://m.indiatimes.com",R.drawable.icon_indiatimes);
		mTopSites[10] = new TopSite("CNN","http://m.cnn.com",R.drawable.icon_cnn);
		mTopSites[11] = new TopSite("MSN","http://www.msn.com",R.drawable.icon_msn);
		mTopSites[12] =  new TopSite("Waptrick","http://m.waptrick.com",R.drawable.icon_waptrick);
		mTopSites[13] = new TopSite("Yandex","http://www.yandex.ru",R.drawable.icon_yandex);
		mTopSites[14] = new TopSite("Odnoklassniki","http://www.odnoklassniki.com",R.drawable.icon_odnoklassniki);
		mTopSites[15] = new TopSite("Baidu","http://www.baidu.com",R.drawable.icon_baidu);
		mTopSites[16] = new TopSite("Taobao","http://taobao.com",R.drawable.icon_taobao);
		mTopSites[17] = new TopSite("QQ","http://www.qq.com",R.drawable.icon_qq);
		mTopSites[18] = new TopSite("VK","http://vk.com",R.drawable.icon_vk);
		mTopSites[19] = new TopSite("Wordpress","http://wordpress.com",R.drawable.icon_wordpress);
		// Index 20 is the last valid slot of the 21-element array.
		mTopSites[20] = new TopSite("Blogger","http://blogger.com",R.drawable.icon_blogger);
		

	}

}
