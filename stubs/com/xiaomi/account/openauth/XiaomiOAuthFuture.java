// Stand-in for the Xiaomi account SDK's XiaomiOAuthFuture (sign-in service): the pending outcome of a sign-in.
package com.xiaomi.account.openauth;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {

    V getResult() throws IOException, android.os.OperationCanceledException, XMAuthericationException,
            android.accounts.OperationCanceledException;
}
