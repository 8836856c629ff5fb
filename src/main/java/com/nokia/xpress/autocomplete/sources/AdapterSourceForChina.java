/*
 * Supplies a shorter regional autocomplete list by overriding the same updateTopSites hook as the
 * global source with five fixed entries.
 */
package com.nokia.xpress.autocomplete.sources;

import android.content.Context;

import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.DefaultAutoCompleteAdapterSource;
import com.nokia.xpress.autocomplete.TopSite;

public class AdapterSourceForChina extends DefaultAutoCompleteAdapterSource{

	public AdapterSourceForChina(Context context) {
		super(context);
	}

	/*
	 * Default sites list for china
	 */
	@Override
	public void updateTopSites(){
		// Size 5 covers indices 0 to 4 below, so keep the two in step when editing. A new array
		// replaces mTopSites on each call.
		mTopSites = new TopSite[5];
		mTopSites[0] = new TopSite("Baidu","http://www.baidu.com",R.drawable.icon_baidu);
		mTopSites[1] = new TopSite("Taobao","http://m.taobao.com",R.drawable.icon_taobao);
		mTopSites[2] = new TopSite("QQ","http://www.qq.com",R.drawable.icon_qq);
		mTopSites[3] = new TopSite("Sina","http://www.sina.com.cn",R.drawable.icon_sina);
		mTopSites[4] = new TopSite("Sohu","http://m.sohu.com",R.drawable.icon_sohu);
	}

}
