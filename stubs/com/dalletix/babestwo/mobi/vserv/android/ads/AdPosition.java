/*
 * Stand-in for the ad service's AdPosition: the ad service is not part of this project.
 */
package com.dalletix.babestwo.mobi.vserv.android.ads;

public enum AdPosition {
	START, END
}
