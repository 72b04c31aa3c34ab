// Stand-in for the Play Games client: it logs the view that popups are shown on.
package com.google.android.gms.games;

import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {

    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        Log.i("GamesClient", "setViewForPopups " + view);
        return Tasks.forResult(null);
    }
}
