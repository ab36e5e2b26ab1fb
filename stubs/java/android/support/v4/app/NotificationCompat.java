// Stand-in for the Android support library v4 (android.support.v4.app.NotificationCompat): the Builder calls
// and BigTextStyle that AlarmReceiver makes, built through android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat
{
	public static abstract class Style
	{
		abstract void apply(Notification.Builder builder);
	}

	public static class BigTextStyle extends Style
	{
		private CharSequence m_bigText;

		public BigTextStyle()
		{
		}

		public BigTextStyle bigText(CharSequence text)
		{
			m_bigText = text;
			return this;
		}

		@Override
		void apply(Notification.Builder builder)
		{
			builder.setStyle(new Notification.BigTextStyle().bigText(m_bigText));
		}
	}

	public static class Builder
	{
		private final Notification.Builder m_builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context)
		{
			m_builder = new Notification.Builder(context);
		}

		public Builder setLargeIcon(Bitmap icon)
		{
			m_builder.setLargeIcon(icon);
			return this;
		}

		public Builder setSmallIcon(int icon)
		{
			m_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			m_builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			m_builder.setContentText(text);
			return this;
		}

		public Builder setWhen(long when)
		{
			m_builder.setWhen(when);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			m_builder.setContentIntent(intent);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce)
		{
			m_builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel)
		{
			m_builder.setAutoCancel(autoCancel);
			return this;
		}

		/**
		 * The style is applied at once, so calling bigText on it afterwards changes nothing, and a
		 * null style throws here. The support library keeps the style and reads it only when build
		 * runs.
		 */
		public Builder setStyle(Style style)
		{
			style.apply(m_builder);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound)
		{
			m_builder.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults)
		{
			m_builder.setDefaults(defaults);
			return this;
		}

		public Notification build()
		{
			return m_builder.build();
		}
	}
}
