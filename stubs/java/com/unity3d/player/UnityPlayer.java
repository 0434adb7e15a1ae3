// Stand-in for Unity's player view (com.unity3d.player.UnityPlayer, not available here). The app
// only holds one in MyApplication.mUnityPlayer and never creates one; it renders nothing.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }
}
