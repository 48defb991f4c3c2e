package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the sign-in SDK's CallbackManager. The stand-in starts no sign-in activity, so no
 * activity result is ever its own.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false; the real one handles its own sign-in results.
					return false;
				}
			};
		}
	}
}
