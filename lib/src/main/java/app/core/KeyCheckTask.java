/*
 * When the action reports it is not ready, it is discarded first, then isFinal gives the result;
 * keystore exceptions propagate.
 */
package app.core;

public class KeyCheckTask implements Check {
    public final StoredKey.KeyStoreChecked action;

    public KeyCheckTask(StoredKey.KeyStoreChecked action) {
        this.action = action;
    }

    public boolean check() throws KeyStoreCheckException {
        if (!this.action.isReady()) {
            this.action.discard();
        }
        return this.action.isFinal();
    }
}
