/*
 * Carries the spilled locals, resume label and latest result for BleTransport.connect;
 * invokeSuspend stores the result it is handed and calls connect again with this same object, so
 * connect can continue where it stopped.
 */
package chat.ramble.connection.ble;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Holds the suspended state of BleTransport.connect between resumptions.
final class ConnectContinuation extends ContinuationImpl {
    Object state0;
    Object state1;
    int label;
    Object result;
    private final BleTransport transport;

    ConnectContinuation(BleTransport transport, Continuation<Object> completion) {
        super(completion);
        this.transport = transport;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the re-entry as a resume rather than a fresh call.
        label |= Integer.MIN_VALUE;
        return transport.connect(this);
    }
}
