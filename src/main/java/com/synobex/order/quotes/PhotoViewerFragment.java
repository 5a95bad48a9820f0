/*
 * Each page keeps its asset path, texts and caption state in its arguments, which survive
 * re-creation. It loads the photo through ImageLoader, either at once from the cache or later
 * through an ImageLoadCallback that is matched by the image's tag.
 */
package com.synobex.order.quotes;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo from the assets, with its title and caption over it.
 * A long press on the photo opens the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
	private ImageLoader imageLoader;
	private View captionPanel;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, ImageLoader imageLoader) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString("assetPath", assetPath);
		args.putString("title", title);
		args.putString("caption", caption);
		args.putBoolean("captionVisible", captionVisible);
		fragment.setArguments(args);
		fragment.imageLoader = imageLoader;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
		((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.caption)).setText(args.getString("caption"));
		captionPanel = view.findViewById(R.id.caption_panel);
		captionPanel.setVisibility(args.getBoolean("captionVisible") ? View.VISIBLE : View.GONE);

		ImageView image = (ImageView) view.findViewById(R.id.image);
		registerForContextMenu(image);
		if (imageLoader == null) {
			// re-created by the system: the loader is not kept in the arguments
			imageLoader = ImageLoader.getInstance(getContext());
		}
		String assetPath = args.getString("assetPath");
		// Tagged before loading, so that the callback can tell this view still wants this path
		// when the image arrives.
		image.setTag(assetPath);
		BitmapDrawable drawable = imageLoader.load(assetPath, new ImageLoadCallback(image, assetPath));
		// A cached image comes back directly and no callback follows, so it is set here and the
		// tag is cleared.
		if (drawable != null) {
			image.setImageDrawable(drawable);
			image.setTag(null);
		}
		return view;
	}

	/** Shows or hides the title and caption, fading them when animate is set. */
	public void setCaptionVisible(boolean visible, boolean animate) {
		// Stored in the arguments, so a re-created view starts in the same state, even when no
		// view exists yet.
		getArguments().putBoolean("captionVisible", visible);
		// Leaves the panel alone when it is not created yet or already in the requested state, so
		// repeated calls do not replay the fade.
		if (captionPanel != null && visible != (captionPanel.getVisibility() == View.VISIBLE)) {
			if (animate) {
				// Fades from 0 to 1 when showing and from 1 to 0 when hiding. The visibility
				// changes at once, and the animation only draws over that change.
				AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
				fade.setDuration(200);
				captionPanel.startAnimation(fade);
			}
			captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
