package com.melvatia.drumpadmachine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.melvatia.clubdrumpadmachine.R;

public class MainActivityClubDPM extends MainActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must be set before super.onCreate, which reads it while building the scenes.
    sceneCount = 1;
    super.onCreate(savedInstanceState);
  }

  /**
   * Launches the installed package if present; otherwise opens its store page.
   */
  public void openDPMStorePage(View view) {
    if (PresetUtils.isPackageInstalled(this, "com.melvatia.drumpadmachine"))
      startActivity(getPackageManager().
              getLaunchIntentForPackage("com.melvatia.drumpadmachine"));
    else {
      StoreLinks.openDpmStore(this);
    }
  }

  @Override
  void setMenuState(byte state) {
    super.setMenuState(state);
    // Done on every menu state, since each one inflates the bar and its scene-change button anew.
    ImageButton buttonChangeScene = (ImageButton) findViewById(R.id.btn_change_scene);
    buttonChangeScene.setImageResource(R.drawable.icon_top_dpm);
    buttonChangeScene.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openDPMStorePage(v);
      }
    });
  }
}
