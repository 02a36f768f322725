/*
 * Stand-in for the ad service's VservController, a bare type: nothing calls a member.
 */
package com.dalletix.babestwo.mobi.vserv.android.ads;

public class VservController {
}
