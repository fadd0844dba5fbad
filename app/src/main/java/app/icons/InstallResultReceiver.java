/*
 * Collects the result intents of a package installer commit. send on target may run on another
 * thread and puts each intent on an unbounded queue. createIntentSender wraps target for the
 * commit call, and getResult blocks until an intent is queued, taking them in arrival order.
 */
package app.icons;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the status intent of a package installer session commit; getResult waits for it.
 */
public final class InstallResultReceiver {
    public final LinkedBlockingQueue<Intent> results = new LinkedBlockingQueue<>();

    public final IIntentSender.Stub target = new IIntentSender.Stub() {
        @Override
        public void send(int code, Intent intent, String resolvedType, IBinder allowlistToken,
                IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
            results.offer(intent);
        }
    };

    public IntentSender createIntentSender() {
        return new IntentSender((IIntentSender) target);
    }

    public Intent getResult() {
        try {
            return results.take();
        } catch (InterruptedException e) {
            // An interrupt while waiting surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
