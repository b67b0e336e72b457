/*
 * Subclasses TabMaiJiuDP without changes, giving its behavior a separate class name.
 */
package com.quanerix.mywine;

public class TabWineDP extends TabMaiJiuDP {
	
}
