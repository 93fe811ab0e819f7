/*
 * Shows the current event's photos in a two-column grid, using the local database as a cache and
 * the server as the source, with all requests and replies passing through the event bus.
 * onViewCreated resets paging, loads the cached rows and posts a GetPhotosEvent. onGotPhotosEvent
 * replaces the event's cached rows on the first page and then appends each page, while an endless
 * scroll listener asks for further pages using limit and offset. Admins can pick and crop an
 * image, which is uploaded through FileService; its returned URL is registered by CreatePhoto, and
 * success triggers a full refresh.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FullScreenPhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PhotosAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PhotoService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class PhotoFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {
	public static String TAG = "EventActivity$PhotoFragment";
	private View rootView;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private View layoutContent;
	private View layoutNoContent;
	private RecyclerView gridview;
	private ToolbarActivity mainActivity = null;

	private File croppedImageFile;
	private File imageFile;
	private ByteArrayOutputStream imageBytes = null;

	private Bitmap selectedImage;
	private boolean changedPicture = false;

	private Person user;

	private PhotosAdapter adapter;
	private Dao<Photo, Integer> photoDao;
	private Event currentEvent;
	private GlobalContents globalContents;
	/**
	 * Paging state: offset is derived from counter in loadPhotos, and flush puts all four back to
	 * their starting values.
	 */
	private int limit = 20;
	private int offset = 0;
	/**
	 * Counts pages received. Trace: after flush it is 0; the first reply (offset 0) raises it to
	 * 1, then loadPhotos sets offset 20 and counter 2; the next reply sets offset 40 and counter
	 * 3.
	 */
	private int counter = 0;
	/**
	 * Set when a successful reply holds no photos, and stops onLoadMore from posting more requests
	 * until flush clears it.
	 */
	private boolean reachedEnd = false;

    private Tracking tracking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

        try {
            mainActivity = (ToolbarActivity) getActivity();
            photoDao = ContentHelper.getDbHelper(mainActivity).getPhotoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainActivity = (ToolbarActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		user = globalContents.getAuthenticatedUser();
		currentEvent = globalContents.getCurrentEvent();

		if (currentEvent != null) {
			tracking = Tracking.getInstance(getActivity());
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/photos", user.getPersonID(), new Date().getTime()));
		}
		rootView = inflater.inflate(R.layout.fragment_photos, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gridview = (RecyclerView) rootView.findViewById(R.id.gridview);
		gridview.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		gridview.setItemAnimator(new DefaultItemAnimator());

		configureScrollListener();

		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
		layoutContent = rootView.findViewById(R.id.layoutContent);

		ImageView imagePlaceholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

		imagePlaceholder.setBackgroundResource(R.drawable.fotos_empty);
		textTitle.setText(R.string.photos_gallery_title);
		textMessage.setText(R.string.text_no_photos);

		noContent();

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(gridview);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		adapter = new PhotosAdapter(getActivity());
		adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PhotosAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View v, PhotosAdapter.ViewHolder viewHolder) {
				Intent intent = new Intent(getActivity(), FullScreenPhotoActivity.class);
				intent.putExtra("position", viewHolder.currentPosition);
				intent.putExtra("photoUrl", viewHolder.photoUrl);
				getActivity().startActivity(intent);
			}
		});

		gridview.setAdapter(adapter);

		EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.PHOTO, mainActivity);
		// Resets paging, shows cached rows, then starts the first network request; onRefresh runs
		// flush again before posting.
		flush();
		loadFromBD();
		onRefresh();
	}

	/**
	 * The cast holds because GridLayoutManager extends LinearLayoutManager. flush calls this
	 * again, so each reset installs a new listener in place of the old one.
	 */
	public void configureScrollListener() {
		gridview.setOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) gridview.getLayoutManager()) {
			@Override
			public void onLoadMore(int current_page, int totalItemCount) {
				// Loads more only once at least one full page of 20 is shown and the server has
				// not yet returned an empty page, using the limit and offset left by loadPhotos.
				if (totalItemCount >= 20 && !reachedEnd) {
					mPullToRefreshLayout.setRefreshing(true);
					Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
					EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
				}
			}
		});
	}

	/**
	 * Fills the adapter with the current event's cached photos, newest first by "date". It needs
	 * currentEvent to be non-null. A SQLException is ignored, leaving the adapter as it was.
	 */
	public void loadFromBD() {
        try {
            QueryBuilder<Photo, Integer> builder = photoDao.queryBuilder();
            builder.orderBy("date", false);
            List<Photo> photoList = builder.where().eq("eventID", currentEvent.getEventID()).query();
            // The content layout is switched on only when rows exist; an empty result keeps
            // whatever layout is showing.
            if (photoList != null && !photoList.isEmpty())
				hasContent();
			adapter.setDataList(photoList);
        } catch (SQLException e) {

        }
    }

	private void hasContent() {
		layoutNoContent.setVisibility(View.GONE);
		layoutContent.setVisibility(View.VISIBLE);
	}

	private void noContent() {
		layoutNoContent.setVisibility(View.VISIBLE);
		layoutContent.setVisibility(View.GONE);
	}

	private void flush() {
		limit = 20;
		offset = 0;
		reachedEnd = false;
		counter = 0;
		adapter.setDataList(new ArrayList<Photo>());
		configureScrollListener();
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		flush();
		Person user = globalContents.getAuthenticatedUser();
		Event currentEvent = globalContents.getCurrentEvent();
		noContent();
		EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotPhotosEvent(PhotoService.GotPhotosEvent event) {
		if (event.response.code() == 200) {
			List<Photo> photos = event.response.body();
			if (photos != null && !photos.isEmpty()) {
				// A first page replaces the cache: the adapter is cleared and the event's stored
				// rows are deleted before loadPhotos saves the new ones. Failures of the delete
				// are ignored.
				if (offset == 0) {
					counter++;
					adapter.setDataList(new ArrayList<Photo>());
					try {
						DeleteBuilder<Photo, Integer> delete = photoDao.deleteBuilder();
						delete.where().eq("eventID", currentEvent.getEventID());
						photoDao.delete(delete.prepare());
					} catch (SQLException e) {}
				}
				hasContent();
				loadPhotos(photos);
			} else {
				// An empty body on a 200 reply marks the end of paging.
				reachedEnd = true;
			}
		} else {
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		}
		// After any reply, an empty list switches back to the empty-state layout.
		if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty())
			noContent();
		mPullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotPhotosErrorEvent(PhotoService.GotPhotosErrorEvent event) {
		SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		mPullToRefreshLayout.setRefreshing(false);
		if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()) {
			noContent();
			loadFromBD();
		}
	}

	public void loadPhotos(List<Photo> photos) {
		// Saving is posted to the ASYNC subscriber below, so the database writes leave the main
		// thread.
		EventBus.getDefault().post(new SavePhotosToBD(photos));
		// The comparator puts photo2 first, so the existing list is kept in descending date order;
		// the new page is then appended in server order.
		Collections.sort(adapter.getDataList(), new Comparator<Photo>() {
			@Override
			public int compare(Photo photo1, Photo photo2) {
				return Long.valueOf(photo2.getDate()).compareTo(photo1.getDate());
			}
		});
		adapter.addToDataList(photos);
		if (adapter.getDataList().isEmpty()) {
			layoutNoContent.setVisibility(View.VISIBLE);
		} else {
			layoutNoContent.setVisibility(View.GONE);
		}
		mPullToRefreshLayout.setRefreshing(false);
		// Next offset is pages received times 20; see the trace at counter.
		offset = counter * 20;
		counter++;
	}


	@Override
	public void onResume() {
		super.onResume();
		mainActivity = (ToolbarActivity) getActivity();
		EventBusHelper.register(EventBus.getDefault(), this);
	}

	@Override
	public void onPause() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only admins get the upload menu.
		if (user.isAdmin())
			inflater.inflate(R.menu.photo, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_file_upload) {
			// Starts the capture flow with request code 1; its results come back through
			// onActivityResult.
			takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
		}
		return super.onOptionsItemSelected(item);
	}

	TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		try {
			if (requestCode == 9) {
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
			} else if (requestCode == 10) {
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data,
						new TakePhotoOrPickImageHelper.ResultFromCropListener() {
					@Override
					public void run(Activity activity) {
						croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();
						Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(
								croppedImageFile.getAbsolutePath(), 0, 0);
						if (bitmap != null) {
							// The scaled copy keeps the decoded width and height. It is compressed
							// to PNG at quality 100 into imageBytes, while the upload sends
							// croppedImageFile with the user's token.
							selectedImage = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);

							imageBytes = new ByteArrayOutputStream();
							selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);
							EventBus.getDefault().post(new FileService.UploadFileEvent(user.getTokenID(),
									croppedImageFile, getActivity()));
						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception is only printed, and the superclass call below still runs.
			e.printStackTrace();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Tab.Type getType() {
		return Tab.Type.PHOTO;
	}

	@Override
	public void onTabReSelect() {
		if(gridview!=null){
			gridview.smoothScrollToPosition(0);
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFileForProfileProcessed(final FileService.FileUploadedEvent ev) {
		if (ev.response == null) {
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			return;
		}
		String photoUrl = ev.response.self.get("url").getAsString();
		new CreatePhoto(photoUrl);
	}

	/**
	 * The constructor sends the create request with a DefAPI wrapping this object, so the outcome
	 * is delivered to requestResults.
	 */
	class CreatePhoto extends Delegate {
		public CreatePhoto(String photoUrl) {
			Photo.create(user.getTokenID(), currentEvent.getEventID(), photoUrl, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean success, Response<String> response, JSONObject error, String jsonError) {
			if (success) {
				int responseCode = response.code();
				switch (responseCode) {
					case 200: {
						onRefresh();
						SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
						break;
					}
					case 500: {
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						break;
					}
					case 401: {
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					}
					default: {
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						break;
					}
				}
			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}


	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSavePhotosToBD(SavePhotosToBD ev) {
		for (Photo photo : ev.photos) {
			photo.saveToBD(mainActivity);
		}
	}

	/**
	 * Bus event that carries one page of photos from loadPhotos to onSavePhotosToBD.
	 */
	private class SavePhotosToBD {
		public List<Photo> photos;

		public SavePhotosToBD(List<Photo> photos) {
			this.photos = photos;
		}
	}
}
