/*
 * Forwards check results as in-process broadcasts: onResult passes the message to sendBroadcast,
 * which puts it in an Intent extra under a fixed action and sends it through
 * LocalBroadcastManager, so only receivers registered in this app's process get it.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastReporter implements ResultListener {

    public static final String ACTION_REPORT = StringDecoder.decode("35CE030A9D84600D9E9BEE");

    public static final String EXTRA_MESSAGE = StringDecoder.xorDecode(StringDecoder.hex2bytes("28C1091687837E1091"));

    public final LocalBroadcastManager broadcastManager;

    public BroadcastReporter(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResult(int id, String message) {
        // The id is dropped, so receivers can tell results apart only by message text.
        sendBroadcast(message);
    }

    public final void sendBroadcast(String message) {
        Intent intent = new Intent(ACTION_REPORT);
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
