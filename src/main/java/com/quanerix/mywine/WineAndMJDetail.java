/*
 * Abstract tab activity that declares tab switching, get and set access to a Wine, and header
 * progress visibility, with a setTitle(String) that does nothing by default.
 */
package com.quanerix.mywine;

import android.app.TabActivity;

import com.quanerix.mywine.entity.Wine;

public abstract class WineAndMJDetail extends TabActivity{
	public abstract void switchTab(int buttonId);
	public abstract Wine getWine();
	public abstract void setWine(Wine wine);
	public abstract void setHeaderProgressVisibility(int vis);
	public  void setTitle(String title){}
}
