package com.lorbeza.engine.application;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class  NativeKeyboard
	{
		/**
		 * Reports how much of the screen the keyboard bar and keyboard cover each time the dialog
		 * layout changes.
		 */
		private class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {			
			@Override
			public void onGlobalLayout() {
				if (m_disableListeners)
					return;
				
				int[] location = new int[2];
				View anchor = m_alertDialog.getWindow().getDecorView();
				anchor.getLocationOnScreen(location);
				
				//Compute the keyboard height ratio in the current screen so that the engine can put the canvas on top of the keyboard
				int displayHeight = getDisplayHeight();
				// The ratio is the share of the display below the dialog's top edge. With a
				// 1920-pixel display and the dialog top at 1344, it is 1 - 0.7 = 0.3.
				float heightRatio = 1 - ((float) location[1] / displayHeight);
				notifyKeyboardHeightChange(heightRatio);
			}
		}

		/**
		 * Static, so at most one keyboard dialog exists across all instances. Null means hidden.
		 */
		private static Dialog m_alertDialog = null;
		private EditText m_editText;
		private Button m_postText;
		/**
		 * Set before a dismiss this class starts, so onDismiss does not notify native code a
		 * second time.
		 */
		private boolean m_normalDismiss;
		private boolean m_disableListeners = false; // we disable listener when hide is called to prevent any more input on the keyboard

		public void hide()
		{
			// Since the keyboard takes a bit of time to close, we disable the listeners which can alter the state of the native keyboard
			m_disableListeners = true;
			
			// The actual hiding is posted with a short delay
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					hideNow();
				}
			};
			Application.trace("Hide Native keyboard in 100ms");
			// Until the 100 ms delay fires, the send button hides at once and typed input is
			// rejected.
			Application.getHandler().postDelayed(r, 100);
		}
		
		public void hideNow()
		{
			if (null != m_alertDialog) 
			{
				// Set before dismiss so the dismiss listener skips its notifications. The -1 below
				// tells native code the keyboard is gone.
				m_normalDismiss = true;
				m_alertDialog.dismiss();
				m_alertDialog=null;
				notifyKeyboardHeightChange(-1f);
			}			
			
			// Hide the system bars every time the keyboard is hidden
			ActivityManager.getActivity().hideSystemBarsWithDelay();			
		}
		
		public void show(String sendText)
		{
			Application.trace("NativeKeyboard.show() with buttonText %s", sendText);
			
			GameActivity activity = ActivityManager.getActivity();
			Resources resources = activity.getResources();
			// While a dialog already exists, show does nothing, not even update the button text.
			if (null == m_alertDialog) 
			{
				m_disableListeners = false; // reactivate the listener in case we were desactivating them
				m_alertDialog = new Dialog(activity, resources.getIdentifier("myBackgroundStyle", "style", activity.getPackageName()));
				
				// Don't dim the game behind the keyboard bar
				m_alertDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);				
				m_alertDialog.setContentView(resources.getIdentifier("keyboard_bar", "layout", activity.getPackageName()));

				m_normalDismiss = false;
				
				// Place the bar at the bottom of the screen, spanning its width
				WindowManager.LayoutParams wmlp = m_alertDialog.getWindow().getAttributes();
				wmlp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
				// This replaces all window flags. FLAG_NOT_TOUCH_MODAL lets touches outside the
				// bar reach the game.
				wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				wmlp.verticalMargin = 0.0f;
				wmlp.horizontalMargin = 0.0f;
				m_alertDialog.getWindow().setAttributes(wmlp);
				
				m_alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						if (!m_disableListeners)
						{
							m_normalDismiss = true; // told here, not again by the dismiss that follows
							notifyKeyboardHeightChange(-1);
							notifyKeyboardInput(false,"");
							m_alertDialog=null;

							ActivityManager.getActivity().hideSystemBarsWithDelay();
						}
					}
				});
				
				m_alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						// Only a dismiss this class did not start is reported here as an abandoned
						// input.
						if (!m_normalDismiss && !m_disableListeners)
						{
							notifyKeyboardHeightChange(-1);
							notifyKeyboardInput(false,"");

							ActivityManager.getActivity().hideSystemBarsWithDelay();
						}
					}
				});

				// Get the dialog's content view to add height change listener
				View contentView = m_alertDialog.getWindow().getDecorView().findViewById(  android.R.id.content );			
				ViewTreeObserver	viewTreeObserver = contentView.getViewTreeObserver();
				viewTreeObserver.addOnGlobalLayoutListener(new CustomOnGlobalLayoutListener());
				
				int etMessageID = resources.getIdentifier("etMessage", "id", activity.getPackageName());
				int btSendID = resources.getIdentifier("btSend", "id", activity.getPackageName());
				m_editText = (EditText)m_alertDialog.findViewById(etMessageID);
				m_postText = (Button)m_alertDialog.findViewById(btSendID);				
				m_postText.setOnClickListener(new Button.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						if (m_disableListeners)
						{
							hideNow();
						}
						else
						{
							String text = m_editText.getText().toString();						
							m_editText.setText("");
							// The field is cleared before notifying. Native code's return value
							// decides whether the keyboard closes.
							boolean shouldHideKeyboard = notifyKeyboardInput(true,text);
							if (shouldHideKeyboard)
								hideNow();
						}
					}
				});
				
				// Let the engine adjust every text change
				InputFilter cbfilter = new InputFilter() 
				{
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
					{
						if (m_disableListeners)
						{
							// An empty result rejects the typed characters while a hide is
							// pending.
							return "";
						}
						else
						{
							// Native code may rewrite the edit, and its result replaces source
							// between start and end.
							String modification = notifyKeyboardTextChange(dest.toString(), dstart, dend, source.toString());

							/* Override the return value to keep any span info from the
							   source.*/
							if (source instanceof Spanned)
							{
								SpannableString sp = new SpannableString(modification);
								// Span copying stops at the shorter of the new text and the
								// original range, so no span points past the rewritten text.
								TextUtils.copySpansFrom((Spanned)source, start, Math.min(modification.length(), end), null, sp, 0);
								return sp;
							}
							else
							{
								return modification;
							}
						}
					}
				};
				m_editText.setFilters(new InputFilter[] {cbfilter});
				
				m_postText.setText(sendText);
	            m_alertDialog.show();
	            m_editText.requestFocus();
			}
		}

		public native void notifyKeyboardHeightChange(float heightRatio);
		public native boolean notifyKeyboardInput(boolean is_done, String text);
		public native String notifyKeyboardTextChange(String dest, int dstart, int dend, String source);
		

		private int getDisplayHeight()
		{
			GameActivity activity = ActivityManager.getActivity();
			
	        DisplayMetrics metrics = new DisplayMetrics();
	    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
	    		// Real metrics include the system bars, matching the screen coordinates from
	    		// getLocationOnScreen. Older versions fall back to the app area.
	    		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			}
			else
			{
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}

	        return metrics.heightPixels;
		}
		
		public void setText(String text) {
			if(m_editText != null)
				m_editText.setText(text);
		}
		
		public String getText() {
			String text = "";
			
			if(m_editText != null)
				text = m_editText.getText().toString();
			
			return text;
		}
}
