/*
 * Stand-in for the Discord Social SDK's entry class, which is not served by any registry these
 * machines reach. It holds only what DiscordPresence calls: the Activity the SDK's engine runs in.
 */
package com.discord.socialsdk;

import android.app.Activity;

public final class DiscordSocialSdkInit {
  private static Activity engineActivity;

  private DiscordSocialSdkInit() {}

  public static synchronized void setEngineActivity(Activity activity) {
    engineActivity = activity;
  }
}
