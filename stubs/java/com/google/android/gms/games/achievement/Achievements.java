// Stand-in for Google Play services (games): Games.Achievements. Keeps, in static state, the game's achievements as set up on
// the service (define) and the signed-in player's progress. unlockImmediate / setStepsImmediate update the progress (status
// 0; 4 when the client is not connected; 3002 for steps on a defined standard achievement); load lists the defined
// achievements and those the player touched (status 0; none, status 4, when the client is not connected). An achievement
// not defined gets its id as name, an empty description, and its type from the first call (unlock: standard 1/1; steps:
// incremental with total 0 = unknown, unlocked only by unlock).
// getAchievementsIntent is the service's achievements screen (action ACTION_VIEW_ACHIEVEMENTS).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Achievements
{
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
	public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

	public static final class UpdateAchievementResult
	{
		private final Status m_status;

		UpdateAchievementResult(Status status)
		{
			m_status = status;
		}

		public Status getStatus()
		{
			return m_status;
		}
	}

	public static final class LoadAchievementsResult
	{
		private final Status m_status;
		private final AchievementBuffer m_achievements;

		LoadAchievementsResult(Status status, AchievementBuffer achievements)
		{
			m_status = status;
			m_achievements = achievements;
		}

		public Status getStatus()
		{
			return m_status;
		}

		public AchievementBuffer getAchievements()
		{
			return m_achievements;
		}
	}

	private static final Map<String, Achievement> s_defined = new LinkedHashMap<String, Achievement>();
	private static final Map<String, Achievement> s_player = new LinkedHashMap<String, Achievement>();

	// The game's achievement as set up on the service; totalSteps > 1 makes it incremental.
	public static synchronized void define(String id, String name, String description, int totalSteps)
	{
		int type = totalSteps > 1 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
		s_defined.put(id, new Achievement(id, name, description, type, 0, Math.max(totalSteps, 1), Achievement.STATE_REVEALED));
	}

	// Forgets the definitions and the player's progress.
	public static synchronized void clear()
	{
		s_defined.clear();
		s_player.clear();
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(update(client, id, -1))));
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(update(client, id, numSteps))));
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		// forceReload is ignored. Play services uses it to clear cached data and fetch from the
		// server.
		Status status = new Status(client.isConnected() ? 0 : ConnectionResult.SIGN_IN_REQUIRED);
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(status, new AchievementBuffer(list(client))));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	private static synchronized ArrayList<Achievement> list(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			return new ArrayList<Achievement>();
		}
		Map<String, Achievement> all = new LinkedHashMap<String, Achievement>(s_defined);
		all.putAll(s_player);
		return new ArrayList<Achievement>(all.values());
	}

	// steps < 0: unlock.
	private static synchronized int update(GoogleApiClient client, String id, int steps)
	{
		if (!client.isConnected())
		{
			return ConnectionResult.SIGN_IN_REQUIRED;
		}
		boolean unlock = steps < 0;
		Achievement old = s_player.containsKey(id) ? s_player.get(id) : s_defined.get(id);
		if (old == null)
		{
			// This stub creates an id that was never defined. Play services answers with
			// STATUS_ACHIEVEMENT_UNKNOWN (3001).
			old = unlock ? new Achievement(id, id, "", Achievement.TYPE_STANDARD, 0, 1, Achievement.STATE_REVEALED)
				: new Achievement(id, id, "", Achievement.TYPE_INCREMENTAL, 0, 0, Achievement.STATE_REVEALED);
		}
		else if (!unlock && old.getType() != Achievement.TYPE_INCREMENTAL)
		{
			return STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		}
		int total = old.getTotalSteps();
		int current = unlock ? total : Math.max(old.getCurrentSteps(), steps);
		if (total > 0)
		{
			current = Math.min(current, total);
		}
		boolean unlocked = unlock || old.getState() == Achievement.STATE_UNLOCKED || (total > 0 && current >= total);
		s_player.put(id, new Achievement(id, old.getName(), old.getDescription(), old.getType(), current, total,
			unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
		return 0;
	}
}
