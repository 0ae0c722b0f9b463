/*
 * Stand-in for Google Analytics v4's Tracker, not the real library (see GoogleAnalytics): it takes the
 * screen names and hits the app gives it and sends them nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
   Tracker()
   {
   }

   public void enableAutoActivityTracking(boolean enabled)
   {
   }

   public void enableExceptionReporting(boolean enabled)
   {
   }

   public void setScreenName(String screenName)
   {
   }

   public void send(Map<String, String> hit)
   {
   }
}
