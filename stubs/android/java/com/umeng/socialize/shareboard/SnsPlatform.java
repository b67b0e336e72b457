/* Stand-in for the Umeng share SDK board entry (not served by any registry): handed to the board listener, carries nothing. */
package com.umeng.socialize.shareboard;

public class SnsPlatform {
}
