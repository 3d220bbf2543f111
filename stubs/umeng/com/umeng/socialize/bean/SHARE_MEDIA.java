/*
 * Stand-in for the Umeng share SDK's platform names: only the one that BiaoQingDiApp shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN
}
