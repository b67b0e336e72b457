/* Stand-in for the Umeng share SDK Sina Weibo callback screen (not served by any registry): a plain Activity. */
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
