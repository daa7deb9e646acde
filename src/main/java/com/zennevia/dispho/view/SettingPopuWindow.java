package com.zennevia.dispho.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennevia.dispho.R;

/**
 * The settings popup (type 1: picture and video size rows) and the flash popup (type 2: Auto, On,
 * Off). Each tap is handed to the OnPopuWindowListen; closing the popup calls its setDismiss().
 */
public class SettingPopuWindow extends PopupWindow implements OnClickListener {
	private final Context mContext;
	private final int mType;
	private OnPopuWindowListen mListen;

	public SettingPopuWindow(Context context, int type) {
		super(context);
		mContext = context;
		mType = type;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for outside touches to dismiss the popup; ColorDrawable(0) keeps
		// it transparent.
		setBackgroundDrawable(new ColorDrawable(0));
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// setListen must be called before the popup can be dismissed, because a null
				// listener throws here.
				mListen.setDismiss();
			}
		});
	}

	public void setContentView(int layoutId) {
		View view = LayoutInflater.from(mContext).inflate(layoutId, null);
		setContentView(view);
		// The type picks the clickable rows; each id must exist in the inflated layout, or
		// findViewById returns null and this throws.
		int[] ids = mType == 1 ? new int[] { R.id.setting_pic_ratio_layout,
				R.id.setting_video_ratio_layout } : new int[] { R.id.flash_auto_bt,
				R.id.flash_on_bt, R.id.flash_off_bt };
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_pic_ratio_layout:
			mListen.setPicRatio();
			break;
		case R.id.setting_video_ratio_layout:
			mListen.setVideoRatio();
			break;
		case R.id.flash_auto_bt:
			// 0, 1 and 2 match the order of CameraCallback's flash modes.
			mListen.setFlashModel(0);
			break;
		case R.id.flash_on_bt:
			mListen.setFlashModel(1);
			break;
		case R.id.flash_off_bt:
			mListen.setFlashModel(2);
			break;
		default:
			break;
		}
	}

	public void setListen(OnPopuWindowListen listen) {
		mListen = listen;
	}

	/**
	 * Needs setContentView(int) to have run first, since the content view is read here.
	 */
	public void setPicRatio(String ratio) {
		((TextView) getContentView().findViewById(R.id.setting_pic_ratio_tv)).setText(ratio);
	}

	public void setVideoRatio(String ratio) {
		((TextView) getContentView().findViewById(R.id.setting_video_ratio_tv)).setText(ratio);
	}

	/** Shows the settings popup to the left of its button. */
	public void showPopu(View anchor) {
		// The width is only known after measuring. Shifting by minus that width puts the popup's
		// right edge at the anchor's left edge. Shifting by minus the anchor's height lines up the
		// two tops.
		getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(anchor, -getContentView().getMeasuredWidth(), -anchor.getHeight());
	}

	/** Shows the flash popup to the left of the flash button, in the same place. */
	public void showFlashPopu(View anchor) {
		showPopu(anchor);
	}

	/**
	 * setFlashModel receives 0 for auto, 1 for on and 2 for off.
	 */
	public interface OnPopuWindowListen {
		void setFlashModel(int flashModelId);

		void setDismiss();

		void setVideoRatio();

		void showPopuWindow();

		void setPicRatio();

		void setPicContinue();
	}
}
