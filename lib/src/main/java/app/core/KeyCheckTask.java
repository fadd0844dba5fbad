package app.core;

public class KeyCheckTask implements Check {
    public final KeyStore2.KeyStoreChecked action;

    public KeyCheckTask(KeyStore2.KeyStoreChecked action) {
        this.action = action;
    }

    /**
     * Discards only when not ready. The result comes from isFinal, not isReady.
     */
    public boolean check() throws KeyStoreException2 {
        if (!this.action.isReady()) {
            this.action.discard();
        }
        return this.action.isFinal();
    }
}
