// Stand-in for the Play Games leaderboards client: the game service keeps the last score submitted
// to each leaderboard in memory.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    public static final Map<String, Long> SUBMITTED_SCORES = new HashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        Log.i("LeaderboardsClient", "submitScoreImmediate " + leaderboardId + " " + score);
        synchronized (SUBMITTED_SCORES) {
            SUBMITTED_SCORES.put(leaderboardId, score);
        }
        return Tasks.forResult(null);
    }
}
