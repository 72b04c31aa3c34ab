// Stand-in for the Play Games achievements client: the game service keeps unlocked achievement ids
// in memory, in the order they were unlocked.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AchievementsClient {

    private static final Set<String> UNLOCKED_IDS = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public Task<Void> unlockImmediate(String achievementId) {
        Log.i("AchievementsClient", "unlockImmediate " + achievementId);
        synchronized (UNLOCKED_IDS) {
            UNLOCKED_IDS.add(achievementId);
        }
        return Tasks.forResult(null);
    }

    /**
     * forceReload is ignored and only unlocked ids come back; Play Games also returns the game's
     * locked achievements.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        synchronized (UNLOCKED_IDS) {
            for (String id : UNLOCKED_IDS) {
                achievements.add(new Achievement(id, Achievement.STATE_UNLOCKED));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }
}
