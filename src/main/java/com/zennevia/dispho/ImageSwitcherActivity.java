/*
 * Builds an ImageSwitcher in code as the whole screen and fills it with the bitmap read from the
 * path the intent carries.
 */
package com.zennevia.dispho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher.ViewFactory;

/** Shows the capture named by the extra "pic_path": a photo as it is, a video by a frame of it. */
public class ImageSwitcherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ImageSwitcher switcher = new ImageSwitcher(this);
		// The factory supplies the ImageView that setImageDrawable draws into; without it, the
		// switcher has no view to show the image in.
		switcher.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				return new ImageView(ImageSwitcherActivity.this);
			}
		});
		setContentView(switcher);
		String path = getIntent().getStringExtra("pic_path");
		// Only the .mp4 suffix picks the video branch, the extension CameraCallback gives
		// recordings, and a MINI_KIND frame is taken; any other path is decoded as an image.
		Bitmap bitmap = path.endsWith(".mp4") ? ThumbnailUtils.createVideoThumbnail(path,
				Images.Thumbnails.MINI_KIND) : BitmapFactory.decodeFile(path);
		switcher.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
	}
}
