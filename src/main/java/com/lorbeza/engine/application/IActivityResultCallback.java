/*
 * Receives an activity result's request code, result code and data intent.
 */
package com.lorbeza.engine.application;

import android.content.Intent;

public interface IActivityResultCallback
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
