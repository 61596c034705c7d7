// Stand-in for firebase-messaging's incoming message: the delivered extras and, once parsed, the
// data map.
package d3;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public final class IncomingMessage {
    public final Bundle bundle;
    public ArrayMap<String, String> data;

    public IncomingMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }
}
