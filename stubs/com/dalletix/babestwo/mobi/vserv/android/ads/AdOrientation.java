/*
 * Stand-in for the ad service's AdOrientation: the ad service is not part of this project.
 */
package com.dalletix.babestwo.mobi.vserv.android.ads;

public enum AdOrientation {
	LANDSCAPE, PORTRAIT
}
