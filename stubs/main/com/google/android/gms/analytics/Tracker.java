/*
 * Stand-in for Google Analytics v4's Tracker, not the real library (see GoogleAnalytics): it keeps the hits
 * it is given, with the screen name set at the time, and sends them nowhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
   private final String mTrackingId;
   private final List<Map<String, String>> mHits = new ArrayList<>();
   private String mScreenName;

   Tracker(String trackingId)
   {
      mTrackingId = trackingId;
   }

   public void enableAutoActivityTracking(boolean enabled)
   {
   }

   public void enableExceptionReporting(boolean enabled)
   {
   }

   public void setScreenName(String screenName)
   {
      mScreenName = screenName;
   }

   public void send(Map<String, String> hit)
   {
      Map<String, String> kept = new HashMap<>(hit);
      kept.put("&tid", mTrackingId);
      if (mScreenName != null)
      {
         kept.put("&cd", mScreenName);
      }
      mHits.add(kept);
   }

   /** The hits sent so far. */
   public List<Map<String, String>> getHits()
   {
      return mHits;
   }
}
