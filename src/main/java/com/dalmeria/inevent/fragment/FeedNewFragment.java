/*
 * Lets the signed-in user compose a feed post for the current event, made of text plus at most one
 * picture or video, or a check-in sentence typed into the text box. The attachment buttons start
 * capture or picking through the helper; onActivityResult routes each returned request code to set
 * croppedImageFile or trimmedVideoFile, and updateLayout then shows the preview and hides or shows
 * the control rows from the extraPicture, extraVideo and keyboardOpen flags. Choosing the create
 * menu item publishes a FeedProcessEvent on the default EventBus. A text-only post waits for the
 * feed service's success or error event behind a progress dialog; a post with an attachment shows
 * a notice dialog and finishes the activity when it is dismissed. The decoded bitmap is held in a
 * static field, so it outlives this instance until clearState or a new picture request resets it.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedNewFragment extends Fragment {
	
	private View buttonPicture;
	private View buttonVideo;
	private View buttonCheckIn;
	
	private View buttonPictureQuick;
	private View buttonVideoQuick;
	private View buttonCheckInQuick;
	
	private View layoutControls;
	private View layoutControlsExpanded;
	private View layoutInnerControls;
	
	private View removeExtra;
	private EditText editText;
	
	private ImageView picture;
	private EasyVideoPlayer video;
	
    private TextView personName;
    private ImageView personImage;
	
	private boolean extraPicture = false;
	private boolean extraVideo = false;
	
    private String extraContent = "";   
    private String actionTitle = "";
    private String actionUrl = "";
    
    private Event event;
    private Person user;
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;
    
    private File croppedImageFile = null;
    private File trimmedVideoFile = null;
    private ByteArrayOutputStream imageBytes = null;
    
    private boolean keyboardOpen = false;
    
    /**
     * Static, so one bitmap is shared by every instance of this fragment; updateLayout treats a
     * non-null value as an attached picture even when extraPicture is false.
     */
    private static Bitmap selectedImage;

    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
	    this.setHasOptionsMenu(true);
	    
	    // Get global contants instance
	    globalContents = GlobalContents.getGlobalContents(getActivity());
	    
	    // Retrieve current event
	    event = globalContents.getCurrentEvent();
        
        // Retrieve authenticated user
        user = globalContents.getAuthenticatedUser();
	    
	    // The host activity must be a ToolbarActivity, or this cast throws ClassCastException
	    // during onCreate.
	    this.mainActivity = (ToolbarActivity) getActivity();

	    takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);
	    
	    // The keyboard state only matters to updateLayout when nothing is attached, where it picks
	    // between the compact and expanded control rows.
	    mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {

			@Override
			public void onShow() {
				keyboardOpen = true;
				updateLayout();
			}

			@Override
			public void onHide() {
				keyboardOpen = false;
				updateLayout();
			}
	    	
	    });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Attachments do not survive a pause, which also happens while the camera or picker
		// activity is in front; onActivityResult runs before onResume and sets the new attachment
		// after this reset.
		clearState();
		updateLayout();
	}
	
	// Update layout
	
	private void updateLayout() {
		// A picture takes priority over a video when both flags could be set.
		if (extraPicture || selectedImage != null) {
			// Covers a bitmap still held in the static field whose view was recreated empty;
			// selectImage sets the drawable and calls back here, and the recursion stops because
			// the drawable is then non-null.
			if (picture.getDrawable() == null && selectedImage != null) {
				selectImage();
        	}
			
			picture.setVisibility(View.VISIBLE);
        	
        	layoutControls.setVisibility(View.VISIBLE);
        	layoutControlsExpanded.setVisibility(View.GONE);
            layoutInnerControls.setVisibility(View.GONE);
            
            removeExtra.setVisibility(View.VISIBLE);
		} else if (extraVideo) {
			video.setVisibility(View.VISIBLE);
			picture.setVisibility(View.GONE);
			
			layoutControls.setVisibility(View.VISIBLE);
        	layoutControlsExpanded.setVisibility(View.GONE);
        	layoutInnerControls.setVisibility(View.GONE);
        	
        	removeExtra.setVisibility(View.VISIBLE);
		} else {
			layoutInnerControls.setVisibility(View.VISIBLE);
			
			removeExtra.setVisibility(View.GONE);
        	
        	picture.setVisibility(View.GONE);
			video.setVisibility(View.GONE);
			
        	// With nothing attached the compact row shows while the keyboard is up and the
        	// expanded row while it is down.
        	if (keyboardOpen) {
        		layoutControls.setVisibility(View.VISIBLE);
            	layoutControlsExpanded.setVisibility(View.GONE);
        	} else {
        		layoutControls.setVisibility(View.GONE);
            	layoutControlsExpanded.setVisibility(View.VISIBLE);
        	}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View newPostView = inflater.inflate(R.layout.fragment_feed_create,
        		container, false);

        personImage = (ImageView) newPostView.findViewById(R.id.personImage);
        personName = (TextView) newPostView.findViewById(R.id.personName);
        
        editText = (EditText) newPostView.findViewById(R.id.editText);
        
        // Buttons
        
        layoutControls = newPostView.findViewById(R.id.layoutControls);
        layoutControlsExpanded = newPostView.findViewById(R.id.layoutControlsExpanded);
        
        layoutInnerControls = newPostView.findViewById(R.id.layoutInnerControls);
        
        buttonPicture = newPostView.findViewById(R.id.buttonPicture);
        buttonVideo = newPostView.findViewById(R.id.buttonVideo);
        buttonCheckIn = newPostView.findViewById(R.id.buttonCheckIn);
        
        buttonPictureQuick = newPostView.findViewById(R.id.buttonPictureQuick);
        buttonVideoQuick = newPostView.findViewById(R.id.buttonVideoQuick);
        buttonCheckInQuick = newPostView.findViewById(R.id.buttonCheckInQuick);
        
        
        removeExtra = newPostView.findViewById(R.id.removeExtra);
        
        picture = (ImageView) newPostView.findViewById(R.id.picture);
        video = (EasyVideoPlayer) newPostView.findViewById(R.id.video);
        
        return newPostView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mainActivity.setToolbarTitle(getString(R.string.new_post));
        mainActivity.setToolbarSubtitle(event.getName());
        
        personName.setText(user.getName());
        globalContents.getImageLoader(user.getImage(), personImage, user.getName());
        
        buttonPicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dropping the static bitmap makes the next selectImage decode the new
				// croppedImageFile instead of reusing the old picture.
				selectedImage = null;
				takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);		
			}
		});
        
        buttonPictureQuick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedImage = null;
				takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);		
			}
		});
        
        buttonVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takePhotoOrPickImageHelper.checkPermissionAndTakeAVideo(3);
			}
		});
        
        buttonVideoQuick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takePhotoOrPickImageHelper.checkPermissionAndTakeAVideo(3);
			}
		});
        
        buttonCheckIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				setCheckInString();
			}
		});
        
        buttonCheckInQuick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				setCheckInString();
			}
		});
        
        removeExtra.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {				
				clearState();
				updateLayout();
			}
		});
    }
    
	private void setCheckInString() {
		final Person user = globalContents.getAuthenticatedUser();
		final Event currentEvent = globalContents.getCurrentEvent();
    	
    	// Builds "<user name> <didCheckInAtEvent text> <event name>", reading both objects fresh
    	// from GlobalContents, and replaces whatever text was typed.
    	String checkInText = user.getName() + " " + getString(R.string.didCheckInAtEvent) + " " + currentEvent.getName();
    	editText.setText(checkInText);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		try {
			if (requestCode == 13) {
				// Trimmed video
				if (data != null) {
					try {
						final String uri = data.getDataString();
						try {
							// A null data string makes replace throw, which the catch below
							// swallows, leaving the previous attachment state unchanged.
							trimmedVideoFile = new File(uri.replace("file://", ""));
							
							video.setSource(Uri.parse(uri));
							
							extraVideo = true;
							updateLayout();
						} catch (final Exception e) {
							e.printStackTrace();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 15) {
				// Picked video: copy it into private storage
				if (data != null) {
					// The picked content is copied 1024 bytes at a time into the app-private file
					// movie.mp4, overwriting any earlier copy, so the post refers to a local file
					// rather than the content URI.
					final Uri selectedMediaUri = data.getData();
					
					InputStream in = null;
					FileOutputStream out = null;
					try {
						in = getActivity().getContentResolver().openInputStream(selectedMediaUri);
						out = getActivity().openFileOutput("movie.mp4", Context.MODE_PRIVATE);

						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.close();
						try {
			        		trimmedVideoFile = getActivity().getFileStreamPath("movie.mp4");
			        		Log.d("PATH", trimmedVideoFile.getPath());
			    			video.setSource(Uri.parse("file:///" + trimmedVideoFile.getPath()));
			    			
			    			extraVideo = true;
							updateLayout();
			    	    } catch (final Exception e) {
			    	    	e.printStackTrace();
			    	    }
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						closeQuietly(in);
						closeQuietly(out);
					}
				}
			} else if (requestCode == 9) {
				// Picked photo: GIFs skip cropping
				
				String pathOfPhoto = "";
				
				if (data != null) {
					// getRealPathFromURI returns "" when the lookup fails, and an empty path does
					// not end in .gif, so it falls through to the helper.
					pathOfPhoto = getRealPathFromURI(getActivity(), data.getData());
				}
				
				// A GIF is used from its original path without cropping and decoded straight away
				// by selectImage.
				if (pathOfPhoto != null && pathOfPhoto.endsWith(".gif")) {										
					croppedImageFile = new File(pathOfPhoto);

					selectImage();
				} else {
					takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
				}
				
			} else if (requestCode == 10) {
				// Cropped photo
				
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
					
					@Override
					public void run(Activity activity) {
						
						croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();
						
						selectImage();
					}
				});
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
				
		// The base class is called only after this fragment's own handling, including when a
		// branch threw.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Decodes croppedImageFile only when no bitmap is held yet, so an existing static bitmap wins
	 * over a newer file unless a picture button cleared it first.
	 */
	public void selectImage() {
		
		if (selectedImage == null && croppedImageFile != null) {
			// Decoding through BitmapHelper with 480 by 480 bounds limits the memory of the
			// preview and of the PNG copy made below.
			selectedImage = BitmapHelper.decodeSampledBitmapFromFile(croppedImageFile.getAbsolutePath(), 480, 480);
		}
		
		
		if (selectedImage != null)
        {
            // The PNG bytes are not sent; onOptionsItemSelected only checks imageBytes for null to
            // pick which dialog to show.
            imageBytes = new ByteArrayOutputStream();
            selectedImage.compress(Bitmap.CompressFormat.PNG, 100,
            		imageBytes);
            
            picture.setImageBitmap(selectedImage);
            
            // extraPicture is set only when a bitmap exists, so a failed decode leaves the post
            // without a picture.
            extraPicture = true;
        }
		
		updateLayout();
	}
	
	/**
	 * Asks the content resolver for the MediaStore DATA column; a null cursor, a missing column or
	 * an empty result all throw inside the try and yield "".
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
        	return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    private static void closeQuietly(Closeable closeable) {
    	if (closeable != null) {
    		try {
    			closeable.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Resets every attachment field, including the shared static bitmap; callers follow it with
     * updateLayout so the views match.
     */
    public void clearState() {
    	extraPicture = false;
    	extraVideo = false;
    	croppedImageFile = null;
    	trimmedVideoFile = null;
    	imageBytes = null;
    	selectedImage = null;
    }
	
	// Menu specific code
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items the host already added from appearing beside this fragment's
		// own menu.
		if (menu.hasVisibleItems()) {
			menu.clear();
		}
		inflater.inflate(R.menu.new_post, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create:			
			
			// At least five characters are required even when a picture or video is attached; for
			// example "Hi" has length 2, gets the error and the item counts as handled with
			// nothing sent.
			if (editText.getText().toString().length() < 5) {
				editText.setError(getString(R.string.errTextTooShort));
				return true;
			}
			
			@SuppressWarnings("unused")
			final class CreatePost {
				private ProgressDialog dialog;
				
				public CreatePost() {
					String text = editText.getText().toString();
					
					// The type follows the same priority as updateLayout: picture before video,
					// and none when neither flag is set.
					FeedService.FeedProcessEvent.TYPE type = FeedService.FeedProcessEvent.TYPE.none;
					if (extraPicture) {
						type = FeedService.FeedProcessEvent.TYPE.picture;
					} else if (extraVideo) {
						type = FeedService.FeedProcessEvent.TYPE.video;
					}
					
					// Empty text is sent as null; the file is croppedImageFile for a picture and
					// trimmedVideoFile otherwise, which is null for a text-only post.
					EventBus.getDefault().post(new FeedService.FeedProcessEvent(user.getTokenID(), "", (text.equals("") ? null : text),
         				   extraContent, type, 
         				   actionTitle, actionUrl, (extraPicture ? croppedImageFile : trimmedVideoFile), event, mainActivity));
					
					// Since selectImage sets imageBytes and extraPicture together, this branch
					// covers the video and text-only cases; only text-only posts wait for a result
					// from the service.
					if (imageBytes == null || !extraPicture) {
						if (!extraVideo) {
							dialog = new ProgressDialog(mainActivity);
							dialog.setMessage(getString(R.string.progress_please_wait));
							dialog.setIndeterminate(true);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							
							EventBusHelper.register(EventBus.getDefault(), this);
						} else {
							// With an attachment the user is not told whether the upload worked;
							// the activity closes when the notice is dismissed.
							new AlertDialog.Builder(mainActivity).setTitle(R.string.dialog_post_creation_title).setMessage(R.string.dialog_post_creation_text)
							.setPositiveButton(R.string.buttonOk, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
		
								@Override
								public void onDismiss(DialogInterface dialog) {
									mainActivity.finish();
								}
		
							}).create().show();
						}
					} else {						
						new AlertDialog.Builder(mainActivity).setTitle(R.string.dialog_post_creation_title).setMessage(R.string.dialog_post_creation_text)
						.setPositiveButton(R.string.buttonOk, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dialog) {
								mainActivity.finish();
							}
	
						}).create().show();
					}
					
				}
				
				/**
				 * Delivered on the main thread so the dialog and snackbar can be touched; dialog
				 * is non-null because this object only registers in the branch that creates it.
				 */
				@Subscribe(threadMode = ThreadMode.MAIN)
        		public void onFeedCreated(FeedService.FeedCreatedEvent event) {
					dialog.dismiss();
					
					// Unregistering before finishing stops this instance from receiving later feed
					// events.
					EventBusHelper.unregister(EventBus.getDefault(), this);
					
					SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_post_created);
					mainActivity.finish();
        		}
				
				@Subscribe(threadMode = ThreadMode.MAIN)
        		public void onFeedCreateError(FeedService.FeedCreateErrorEvent event) {
					dialog.dismiss();
					
					EventBusHelper.unregister(EventBus.getDefault(), this);
					
					SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
					// The activity closes on error too, so the typed text and attachment are not
					// kept for a retry.
					mainActivity.finish();
        		}
			}
			
			new CreatePost();
			
			return true;
		default:
			return false;
		}
	}
}
