package app.bridge;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import za.co.belrarix.wernergo.WernerGoApplication;

/**
 * Saves a fetched push token and tells the page. A failed fetch changes nothing; the bridge asks
 * again while the token is empty.
 */
public final class TokenListener implements OnCompleteListener<String> {
    private final Context context;

    public TokenListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<String> result) {
        if (!result.isSuccessful()) return;
        String token = result.getResult();
        if (token == null || token.isEmpty()) return;
        TokenStore.saveFcmToken(context, token);
        WernerGoApplication.broadcastTokenChanged(context);
    }
}
