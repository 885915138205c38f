/*
 * Relays fingerprint results to MainActivity. startAuth begins a scan with a fresh cancellation
 * signal. A match calls accessoEffettuato, while an error or interrompi calls disattivaTouchId.
 */
package dratazo.lobby;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private final MainActivity activity;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void interrompi() {
        // Before any startAuth there is no signal to cancel, and only the activity is told.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        activity.disattivaTouchId();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        activity.accessoEffettuato();
    }

    /**
     * Only errors end the flow here; an unrecognized finger reaches the inherited
     * onAuthenticationFailed, which is left empty.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        activity.disattivaTouchId();
    }
}
