/*
 * The arguments set once by newInstance hold everything a page needs, so a page that the framework
 * recreates rebuilds from them alone. The caption's visibility is held in showCaption and, when it
 * is set, also in the arguments. updateCaption applies it to the view whenever one exists.
 */
package com.mivorio.dev731979.app825638;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * One page of the photo viewer: the asset photo, its title and its caption.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String ARG_ASSET_PATH = "asset_path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_SHOW_CAPTION = "show_caption";
	private static final String ARG_VIEWER_CONFIG = "viewer_config";

	private boolean showCaption;
	private TextView captionView;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean showCaption, ViewerConfig viewerConfig) {
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_SHOW_CAPTION, showCaption);
		// The viewer config goes in as a Serializable, and onCreateView casts it back to
		// ViewerConfig.
		args.putSerializable(ARG_VIEWER_CONFIG, viewerConfig);
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the argument is missing, the caption is shown.
		showCaption = getArguments().getBoolean(ARG_SHOW_CAPTION, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
		ViewerConfig viewerConfig = (ViewerConfig)args.getSerializable(ARG_VIEWER_CONFIG);
		// Without a config, the layout's own background stays.
		if (viewerConfig != null) {
			view.setBackgroundColor(viewerConfig.backgroundColor);
		}
		ImageView photoView = view.findViewById(R.id.photo);
		Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into(photoView);
		// A long press on the photo opens the activity's Share / Set as wallpaper menu.
		registerForContextMenu(photoView);
		((TextView)view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
		captionView = view.findViewById(R.id.caption);
		captionView.setText(args.getString(ARG_CAPTION));
		// set is false here, so the stored choice is only applied to the new view, not written
		// back.
		updateCaption(showCaption, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference means a later updateCaption, made while the page has no view,
		// changes only the flag and perhaps the arguments.
		captionView = null;
	}

	/**
	 * Shows or hides the caption; with set, the choice is also kept in the page's arguments, so a
	 * page restored later starts with it.
	 */
	public void updateCaption(boolean show, boolean set) {
		showCaption = show;
		if (set) {
			getArguments().putBoolean(ARG_SHOW_CAPTION, show);
		}
		// With no view yet, the flag alone is kept, and onCreateView applies it later.
		if (captionView != null) {
			captionView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
