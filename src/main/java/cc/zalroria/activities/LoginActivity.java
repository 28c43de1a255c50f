package cc.zalroria.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cc.zalroria.R;
import cc.zalroria.android.api.tasks.LogInTask;
import cc.zalroria.prophet.ProphetParams;

/**
 * The login screen: e-mail and password log in; with a name as well they register. LogInTask
 * returns the server's discourse to Main, or shows the problem and keeps this screen open.
 */
public class LoginActivity extends Activity {

	EditText editTextEmail;
	EditText editTextPassword;
	EditText editTextName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextName = (EditText) findViewById(R.id.editTextName);

		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LogInTask(LoginActivity.this, ProphetParams.PARAM_VALUE_LOGIN_METHOD_LOGIN).execute(
						editTextEmail.getText().toString(), editTextPassword.getText().toString());
			}
		});
		findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LogInTask(LoginActivity.this, ProphetParams.PARAM_VALUE_LOGIN_METHOD_REGISTER).execute(
						editTextEmail.getText().toString(), editTextPassword.getText().toString(),
						editTextName.getText().toString());
			}
		});
	}
}
