/*
 * A fragment that loads the image at its "url" argument into a zoomable PhotoView with Universal
 * Image Loader, showing a ProgressWheel while the download runs. onCreateView inflates the layout
 * and stores both views. onActivityCreated, which runs after it, starts the cached load whose
 * callbacks drive the wheel. onResume tags the root view with the same URL. webGif is a separate
 * helper that loads an image without a target view and updates a ProgressBar only while the bar's
 * tag still equals the loading URI.
 */
package com.quanerix.mywine.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quanerix.mywine.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This fragment shows an image from the "url" argument in a zoomable PhotoView
 */
public class FragmentImage extends Fragment implements
		PhotoViewAttacher.OnPhotoTapListener {

	/**
	 * The loader is a process-wide singleton, so its memory and disk caches are shared with every
	 * other user of it.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private PhotoView imageView;
	private ProgressWheel progressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		// The root view is tagged with the image URL on every resume, so the view can be matched
		// to its image by tag.
		this.getView().setTag(this.getArguments().getString("url"));
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// EXACTLY decodes the image scaled to the target view's size. RGB_565 uses 2 bytes per
		// pixel instead of 4, halving bitmap memory at the cost of transparency.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();

		super.onActivityCreated(savedInstanceState);

		// This relies on onCreateView having already assigned imageView and progressBar, which the
		// lifecycle guarantees by the time onActivityCreated runs.
		imageLoader.displayImage(this.getArguments().getString("url"),
				imageView, options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
							// A small non-zero start makes the wheel visibly begin before the
							// first progress report arrives.
							progressBar.setProgress(3);
							progressBar.setVisibility(View.VISIBLE);
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

							progressBar.setVisibility(View.GONE);
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
							progressBar.setVisibility(View.GONE);
						
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						
							// The wheel is scaled to 360 steps: 512 of 1024 bytes gives
							// round(360*512/1024)=180.
							progressBar.setProgress(Math.round(360.0f * current
									/ total));
					
					}
				});

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent, and the fragment manager attaches it to the
		// container.
		View v = inflater.inflate(R.layout.photo_image_fragment, null, false);
		imageView = (PhotoView) v
				.findViewById(R.id.photo_image_fragment_image_id);
		progressBar = (ProgressWheel) v
				.findViewById(R.id.photo_image_fragment_progressbar);

		// Lets a parent such as a pager take over the swipe once the image is panned to its edge.
		imageView.setAllowParentInterceptOnEdge(true);

		imageView.setOnPhotoTapListener(this);

		return v;
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
	}

	public void webGif(final WebView view, final ProgressBar iBar, String url,
			ImageLoader loader, DisplayImageOptions dio) {
		// With no target size given, the loader picks its default decode size.
		loader.loadImage(url, null, dio, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View v) {
				// Each callback acts only when the bar's tag equals the URI, so a bar since
				// retagged for another URL ignores stale events. This also means the tag must be
				// set before loading starts.
				if (imageUri.equals(iBar.getTag().toString())) {
					iBar.setProgress(3);
					iBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View v,
					FailReason fr) {
				if (imageUri.equals(iBar.getTag().toString())) {
					iBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View v,
					Bitmap loadedImage) {
				if (imageUri.equals(iBar.getTag().toString())) {
					iBar.setVisibility(View.GONE);
				}
			}

		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View v, int c, int t) {
				if (imageUri.equals(iBar.getTag().toString())) {
					// Progress here is a percentage rather than the 360 used for the wheel: 300 of
					// 1200 bytes gives 25.
					iBar.setProgress(Math.round(100.0f * c / t));
				}
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

}
