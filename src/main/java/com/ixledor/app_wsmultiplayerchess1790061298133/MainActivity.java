/*
 * Hosts a single AppView as the whole screen and passes the resume, destroy and back-button events
 * on to it.
 */
package com.ixledor.app_wsmultiplayerchess1790061298133;

import android.app.Activity;
import android.os.Bundle;

import com.ixledor.generatedapp.AppView;

public final class MainActivity extends Activity {
  private AppView appView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appView = new AppView(this);
    setContentView(appView);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (appView != null) {
      appView.onResume();
    }
  }

  @Override
  protected void onDestroy() {
    if (appView != null) {
      appView.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The default back action runs only when handleBack returns false, so AppView decides whether
    // a back press is used up.
    if (appView == null || !appView.handleBack()) {
      super.onBackPressed();
    }
  }
}
