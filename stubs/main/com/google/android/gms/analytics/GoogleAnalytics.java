/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), not the real library: the served
 * play-services-analytics 8.4.0 is the last with these classes and can't run beside the current
 * play-services-basement that Firebase needs. The Tracker sends its hits nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics
{
   private static GoogleAnalytics sInstance;

   private GoogleAnalytics()
   {
   }

   public static synchronized GoogleAnalytics getInstance(Context context)
   {
      if (sInstance == null)
      {
         sInstance = new GoogleAnalytics();
      }
      return sInstance;
   }

   public void setDryRun(boolean dryRun)
   {
   }

   public Tracker newTracker(String trackingId)
   {
      return new Tracker();
   }
}
