/*
 * Inherits all behaviour unchanged from the library's WBShareCallBackActivity share callback.
 */
package com.quanerix.mywine;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
	
}
