// Stand-in for the RongCloud IM kit's conversation screen: RongIM.startConversation opens it with the
// conversation's type, target and title as extras. It shows the title only.
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;

public class ConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
    }
}
