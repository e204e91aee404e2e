package com.valvadex.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends TillTestBase {
  @Test
  public void launcherOpensTheTillAndATrustedLinkOpensThatLink() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.valvadex.pos");
    MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals("https://web.shop-till.example/till", shadowOf(launched.web).getLastLoadedUrl());

    start("https://older-till.example/shop/map");
    assertEquals("https://older-till.example/shop/map", shadowOf(activity.web).getLastLoadedUrl());
  }
}
