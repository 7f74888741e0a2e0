/*
 * Lets the user pick one of nine backgrounds for a new class and hands the choice back to the
 * activity that started this one. onCreate registers this activity as the click listener for the
 * back button and the nine option layouts. onClick finds the clicked view by identity and puts the
 * chosen background name into the result extra "bg" with RESULT_OK, then finishes. Back finishes
 * without setting a result, so the caller gets the default cancelled result.
 */
package cn.dalmevel.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

public class AddClassSelectActivity extends Activity implements OnClickListener {
	/**
	 * Back control: tapping it only finishes, with no result intent attached.
	 */
	RelativeLayout backButton;
	/**
	 * The nine option tiles do not return names in numeric order: bgOption1 returns "nclass8" and
	 * bgOption4 returns "nclass1", so check the mapping in onClick before renumbering.
	 */
	RelativeLayout bgOption1;
	RelativeLayout bgOption2;
	RelativeLayout bgOption3;
	RelativeLayout bgOption4;
	RelativeLayout bgOption5;
	RelativeLayout bgOption6;
	RelativeLayout bgOption7;
	RelativeLayout bgOption8;
	RelativeLayout bgOption9;

	@Override
	public void onClick(View v) {
		// Views are compared by reference, so only the exact instances bound in onCreate match.
		// Any other view falls through every branch and nothing happens.
		if (backButton == v) {
			finish();
		} else if(bgOption1 == v){
			// The caller reads the chosen name from the "bg" extra. setResult must run before
			// finish, or the result is not delivered.
			Intent it = new Intent();
			it.putExtra("bg", "nclass8");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption2 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass2");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption3 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass7");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption4 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass1");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption5 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass4");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption6 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass9");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption7 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass3");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption8 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass6");
			setResult(RESULT_OK,it);
			finish();
		} else if(bgOption9 == v){
			Intent it = new Intent();
			it.putExtra("bg", "nclass5");
			setResult(RESULT_OK,it);
			finish();
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_class_select);
		// Every lookup is cast to RelativeLayout, so the layout must declare these ids with that
		// type or the cast throws during onCreate.
		backButton = (RelativeLayout) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		bgOption1 = (RelativeLayout) findViewById(R.id.button1);
		bgOption1.setOnClickListener(this);
		bgOption2 = (RelativeLayout) findViewById(R.id.button2);
		bgOption2.setOnClickListener(this);
		bgOption3 = (RelativeLayout) findViewById(R.id.button3);
		bgOption3.setOnClickListener(this);
		bgOption4 = (RelativeLayout) findViewById(R.id.button4);
		bgOption4.setOnClickListener(this);
		bgOption5 = (RelativeLayout) findViewById(R.id.button5);
		bgOption5.setOnClickListener(this);
		bgOption6 = (RelativeLayout) findViewById(R.id.button6);
		bgOption6.setOnClickListener(this);
		bgOption7 = (RelativeLayout) findViewById(R.id.button7);
		bgOption7.setOnClickListener(this);
		bgOption8 = (RelativeLayout) findViewById(R.id.button8);
		bgOption8.setOnClickListener(this);
		bgOption9 = (RelativeLayout) findViewById(R.id.button9);
		bgOption9.setOnClickListener(this);
	}

}
