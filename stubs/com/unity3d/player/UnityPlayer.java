// Stands in for Unity's player (a host): only its current activity, which UnityPlayerActivity sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
