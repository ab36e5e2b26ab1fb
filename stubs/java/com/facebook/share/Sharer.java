// Stand-in for the Facebook SDK (sign-in / social service): Sharer.Result, what a share that came back OK gives.
package com.facebook.share;

public interface Sharer
{
	class Result
	{
		private final String m_postId;

		public Result(String postId)
		{
			m_postId = postId;
		}

		public String getPostId()
		{
			return m_postId;
		}
	}
}
