/*
 * Edits one recording's name: onCreate fills the text field from the launching intent, and the
 * Save button hands the edited text back to the caller as a RESULT_OK result, then closes.
 */
package com.lansaren.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class EditActivity extends Activity implements View.OnClickListener {

	private EditText edtName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		// The current name comes in under "Name", the key onActivityResult reads back.
		edtName = (EditText) findViewById(R.id.edtName);
		edtName.setText(getIntent().getStringExtra("Name"));
		findViewById(R.id.btnSave).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent data = new Intent();
		// An empty field comes back as an empty string, never null.
		data.putExtra("Name", edtName.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
