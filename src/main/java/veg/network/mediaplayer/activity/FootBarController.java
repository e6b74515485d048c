/*
 * Runs a bottom bar of three buttons; each click reports an action code (1, 2 or 3) to a
 * FootListener, together with the token last passed to showFootBar. The constructor wires the
 * buttons, styles them either as icon-only equal-width cells or as text with a left icon, and then
 * hides the bar at once. showFootBar and hideFootBar either switch visibility directly or fade
 * alpha with the view's animator. The token and message are cleared only once the bar is actually
 * gone. The save and restore methods carry both across recreation and reshow the bar without a
 * fade.
 */
package veg.network.mediaplayer.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.LinearLayout;

import veg.network.mediaplayer.library.R;

public class FootBarController
{
	private Context mContext;
	private View mBarView;
	private FootListener mFootListener;
	/**
	 * Obtained once from the bar view and reused, so each show or hide cancels or replaces the
	 * same fade.
	 */
	private ViewPropertyAnimator mBarAnimator;
	/**
	 * Opaque value handed back with every button action; null before the first show and after a
	 * hide has completed.
	 */
	private Parcelable mFootToken;
	/**
	 * Kept alongside the token, written to the saved state and cleared with it.
	 */
	private CharSequence mFootMessage;
	
	/*************************************************************************************
	 * INTERFACES
	 * 
	 * 
	 *************************************************************************************/
	public interface FootListener
	{
		void onFoot(Parcelable footToken, int action);
	}
	
	public FootBarController(Context context, View footBarView, FootListener footListener)
	{
		mContext = context;
		mBarView = footBarView;
		
		mBarAnimator = mBarView.animate();
		mFootListener = footListener;
		
		Button btnMark = mBarView.findViewById(R.id.footbar_button1);
		
		btnMark.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// The token is read at click time, so a click after a hide has completed reports
				// null.
				mFootListener.onFoot(mFootToken, 1);
			}
		});
		
		// In this mode each button takes a third of the row (width 0, weight 0.33) and shows only
		// an icon. The label is a single space carrying an ImageSpan over characters 0 to 1, and
		// compound drawables are cleared so the icon is not drawn twice.
		if (MainActivity.isMediaPlayerPlus(mContext))
		{
			btnMark.setText("");
			LinearLayout.LayoutParams layData = (LinearLayout.LayoutParams)btnMark.getLayoutParams();
			layData.width = 0;
			layData.weight = 0.33f;
			layData.gravity = Gravity.CENTER_HORIZONTAL;
			
			btnMark.setLayoutParams(layData);
			btnMark.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			Spannable buttonLabel = new SpannableString(" "); 
			// Set the icon in the ImageSpan object
			buttonLabel.setSpan(new ImageSpan(mContext, R.drawable.ic_menu_mark, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			btnMark.setText(buttonLabel); 		
		}
		else
		{
			// Otherwise the button keeps its layout and shows the text label with the icon as a
			// left compound drawable.
			btnMark.setText(mBarView.getResources().getString(R.string.foot_btn_mark));
			btnMark.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mark, 0, 0, 0);
		}

		Button btnDelete = mBarView.findViewById(R.id.footbar_button2);
		
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				mFootListener.onFoot(mFootToken, 2);
			}
		});

		if (MainActivity.isMediaPlayerPlus(mContext))
		{
			btnDelete.setText("");
			LinearLayout.LayoutParams layData = (LinearLayout.LayoutParams)btnDelete.getLayoutParams();
			layData.width = 0;
			layData.weight = 0.33f;
			layData.gravity = Gravity.CENTER_HORIZONTAL;
			
			
			btnDelete.setLayoutParams(layData);
			btnDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			Spannable buttonLabel = new SpannableString(" "); 
			// Set the icon in the ImageSpan object
			buttonLabel.setSpan(new ImageSpan(mContext, R.drawable.ic_menu_delete, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			btnDelete.setText(buttonLabel); 		
		}
		else
		{	
			btnDelete.setText(mBarView.getResources().getString(R.string.foot_btn_delete));
			btnDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_delete, 0, 0, 0);
		}

		Button btnShare = mBarView.findViewById(R.id.footbar_button3);
		
		btnShare.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				mFootListener.onFoot(mFootToken, 3);
			}
		});
		
		if (MainActivity.isMediaPlayerPlus(mContext))
		{
			btnShare.setText("");
			LinearLayout.LayoutParams layData = (LinearLayout.LayoutParams)btnShare.getLayoutParams();
			layData.width = 0;
			layData.weight = 0.33f;
			layData.gravity = Gravity.CENTER_HORIZONTAL;
			
			btnShare.setLayoutParams(layData);
			btnShare.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			Spannable buttonLabel = new SpannableString(" "); 
			// Set the icon in the ImageSpan object
			buttonLabel.setSpan(new ImageSpan(mContext, R.drawable.ic_menu_share, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			btnShare.setText(buttonLabel); 		
		}
		else
		{			
			btnShare.setText(mBarView.getResources().getString(R.string.foot_btn_share));
			btnShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_share, 0, 0, 0);
		}

			
		// Starts GONE with alpha 0 and no token, so a later non-forced show fades in from
		// transparent.
		hideFootBar(true);
	}
	
	public boolean isVisible()
	{
		// During a non-forced hide the view stays VISIBLE until the fade ends, so this still
		// returns true then.
		return mBarView != null && mBarView.getVisibility() == View.VISIBLE;
	}
	
	public int getHeight()
	{
		return mBarView == null ? 0 : mBarView.getHeight();
	}
	
	/**
	 * With force the bar appears at full alpha at once; otherwise alpha animates to 1 from its
	 * current value over the platform short animation time.
	 */
	public void showFootBar(boolean force, CharSequence message, Parcelable footToken)
	{
		mFootToken = footToken;
		mFootMessage = message;
		
		// Visibility is set before the fade starts so the alpha change is actually drawn.
		mBarView.setVisibility(View.VISIBLE);
		
		// A fade still running is stopped, its hide listener removed first, so that its end does
		// not set the bar GONE or clear the new token.
		mBarAnimator.setListener(null).cancel();
		if (force)
			mBarView.setAlpha(1.0f);
		else
		{
			mBarAnimator
				.alpha(1.0f)
				.setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime))
				.setListener(null);
		}
	}
	
	/**
	 * With force the bar is hidden at once and the token and message are cleared; otherwise alpha
	 * animates to 0 and the same clearing happens in onAnimationEnd, so the token stays valid for
	 * clicks during the fade.
	 */
	public void hideFootBar(boolean force)
	{
		if (force)
		{
			mBarView.setVisibility(View.GONE);
			mBarView.setAlpha(0.0f);
			mFootMessage = null;
			mFootToken = null;
		}
		else
		{
			mBarAnimator.cancel();
			mBarAnimator
				.alpha(0.0f)
				.setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime))
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						mBarView.setVisibility(View.GONE);
						mFootMessage = null;
						mFootToken = null;
					}
				});
		}
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putCharSequence("foot_message", mFootMessage);
		outState.putParcelable("foot_token", mFootToken);
	}
	
	/**
	 * Keys absent from the bundle come back null. The bar is reshown without animation only when a
	 * token or a non-empty message was saved; otherwise visibility is left as it is.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mFootMessage = savedInstanceState.getCharSequence("foot_message");
			mFootToken = savedInstanceState.getParcelable("foot_token");

			if (mFootToken != null || !TextUtils.isEmpty(mFootMessage))
				showFootBar(true, mFootMessage, mFootToken);
		}
	}
}
