/*
 * Hosts the sample browser fragment and returns the chosen file to the caller, together with the
 * pad number it was opened for.
 */
package com.melvatia.drumpadmachine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvatia.clubdrumpadmachine.R;

public class PickSampleActivity extends FragmentActivity {
	
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_pick_sample);
	    
	    // A recreated screen gets its browser back from the saved state.
	    if (savedInstanceState == null) {
	      FragmentManager fragmentManager = getSupportFragmentManager();
	      FragmentTransaction transaction = fragmentManager.beginTransaction();
	      MenuFragment fragment = new MenuFragment();
	      // sample browser view
	      fragment.setViewType((byte) 8);
	      transaction.add(R.id.content_holder, fragment);
	      transaction.commit();
	    }
	    
	    // Cancel is the result unless a sample is picked.
	    this.setResult(RESULT_CANCELED);
	  }
	  
	public void onSampleSelected(String sampleFile) {
		Intent i = new Intent();
		// Echoes the caller's "padNum" (-1 if absent), so the caller knows which pad receives the
		// sample.
		i.putExtra("padNum", this.getIntent().getIntExtra("padNum", -1));
		i.putExtra("samplePath", sampleFile);
		this.setResult(RESULT_OK, i);
		this.finish();
	}

}
