/*
 * Supplies the widget's zone list: each adapter request gets a new ZoneFactory built from the
 * application context and that intent.
 */
package se.zalravia.sonos.widget.controller;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ControlService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ZoneFactory(getApplicationContext(), intent);
	}

}
