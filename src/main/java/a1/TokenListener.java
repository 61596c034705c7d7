package a1;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.bridge.TokenStore;
import za.co.belrarix.wernergo.WernerGoApplication;

/**
 * Task 10: saves a fetched push token and tells the page. A failed fetch changes nothing; the
 * bridge asks again while the token is empty.
 */
public final class TokenListener implements OnCompleteListener<String> {
    private final int task;
    private final Context context;

    public TokenListener(int task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void onComplete(Task<String> result) {
        if (task != 10 || !result.isSuccessful()) return;
        String token = result.getResult();
        if (token == null || token.isEmpty()) return;
        TokenStore.saveFcmToken(context, token);
        WernerGoApplication.broadcastTokenChanged(context);
    }
}
