package app.core;

import android.content.Context;
import android.content.Intent;

public class BroadcastReporter implements ResultListener {

    public static final String ACTION_REPORT = StringDecoder.decode("35CE030A9D84600D9E9BEE");

    public static final String EXTRA_MESSAGE = StringDecoder.decodeUnpacked(StringDecoder.unpack("28C1091687837E1091"));

    public final a1.a_2 broadcastManager;

    public BroadcastReporter(Context context) {
        this.broadcastManager = a1.a_2.b(context);
    }

    @Override
    public void onResult(int id, String message) {
        sendBroadcast(message);
    }

    public final void sendBroadcast(String message) {
        Intent intent = new Intent(ACTION_REPORT);
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcastManager.d(intent);
    }
}
