// Stand-in for Google Play services (games): AchievementBuffer, the achievements a load gave.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer
{
	private final List<Achievement> m_achievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		m_achievements = achievements;
	}

	public int getCount()
	{
		return m_achievements.size();
	}

	public Achievement get(int position)
	{
		return m_achievements.get(position);
	}

	public void close()
	{
	}
}
