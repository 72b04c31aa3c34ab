// Stand-in for the maker's Unity SDK activity: it shows the Unity player view and hands the launch
// intent's URI to the deep-link SDK.
package com.zalvovan.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.AppEvents;

public class NMGUnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        AppEvents.handleDeepLink(getIntent().getData());
    }
}
