/*
 * Broadcast receiver that asks ParseAudioDownloadService to sync audio on every intent it
 * receives, whatever the intent's action or extras.
 */
package com.ixrora.video360editor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrora.video360editor.media.audio.ParseAudioDownloadService;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ParseAudioDownloadService.requestAudioSync();
	}
}
