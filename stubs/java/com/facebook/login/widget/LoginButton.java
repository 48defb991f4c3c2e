package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the sign-in SDK's LoginButton, inflatable from layouts. There is no sign-in
 * service here, so a login started with it ends as cancelled.
 */
public class LoginButton extends Button {
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			// Reports a cancel without starting any login, unlike the real button, which opens the
			// sign-in flow; permissions and callbackManager are ignored.
			public void onClick(View v) {
				Log.d("LoginButton", "sign-in stand-in: login cancelled");
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
	}

	public void setReadPermissions(String... permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}
}
