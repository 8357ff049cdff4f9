package nl.melranex.apps.base.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Toont elk teken van een wachtwoord als asterisk.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new PasswordCharSequence(source);
	}

	/**
	 * Every index reads as '*', but the length still follows the source, so cursor and selection
	 * positions line up with the real text.
	 */
	private class PasswordCharSequence implements CharSequence {
		private CharSequence mSource;

		public PasswordCharSequence(CharSequence source) {
			mSource = source; // Store char sequence
		}

		public char charAt(int index) {
			return '*'; // This is the important part
		}

		public int length() {
			return mSource.length(); // Return default
		}

		public CharSequence subSequence(int start, int end) {
			return mSource.subSequence(start, end); // Return default
		}
	}
}
