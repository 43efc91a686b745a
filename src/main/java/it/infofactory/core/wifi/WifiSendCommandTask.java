/*
 * AsyncTask whose background step does nothing and returns null.
 */
package it.infofactory.core.wifi;

import android.os.AsyncTask;

public class WifiSendCommandTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
