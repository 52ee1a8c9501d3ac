package de.melvelio.playtube;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.melvelio.playtube";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.11.0";
  public static final String REPO_SLUG = "example-user/example-repo";
  public static final long DISCORD_APPLICATION_ID = 0L;
  public static final String JAM_SERVER = "https://sync.example-dev.example";
  public static final String UPDATE_SERVER = "https://git.example-dev.example";
}
