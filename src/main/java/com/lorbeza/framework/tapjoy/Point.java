/*
 * Integer coordinate pair with a fit test, a squared-distance measure, equality and a "WxH" string
 * form.
 */
package com.lorbeza.framework.tapjoy;

class Point
{
	public Point()
	{
		x = 0;
		y = 0;
	}

	public Point( int _x, int _y )
	{
		x = _x;
		y = _y;
	}

	public final boolean fitInt( Point aRect )
	{
		return x <= aRect.x && y <= aRect.y;
	}

	public final int diffCoeff( Point aPoint )
	{
		// Squared Euclidean distance truncated to int, e.g. (3,4) against (0,0) gives 9 + 16 = 25.
		return (int)( Math.pow( x - aPoint.x, 2 ) + Math.pow( y - aPoint.y, 2 ) );
	}

	public final boolean isEqual( Point aPoint )
	{
		return x == aPoint.x && y == aPoint.y;
	}

	public final String toString()
	{
		return x + "x" + y;
	}

	public final Point clone()
	{
		return new Point( x, y );
	}

	int	x;
	int	y;
}
