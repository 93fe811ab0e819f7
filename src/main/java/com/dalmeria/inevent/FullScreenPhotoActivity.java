/*
 * Pages through an event's photos full screen. onCreate loads the current event's photos from the
 * ORMLite database, newest first, may swap in the URL passed by the caller at the starting
 * position, and hands the list to FullScreenPhotoAdapter, which inflates a zoomable page per
 * photo. Download sends the current photo's URL to the system DownloadManager. Share renders the
 * current photo to a JPEG in a FileProvider file on a background task and opens the share chooser
 * with a readable content URI.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.view.TouchImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullScreenPhotoActivity extends Activity {
    private Dao<Photo, Integer> photoDao;

    private GlobalContents globalContents;
    private FullScreenPhotoAdapter adapter;

    private Event currentEvent;

    /**
     * Starting page and the URL the caller expects there; both come from the intent or saved state
     * and are not updated as the user swipes.
     */
    private int position = 0;
    private String photoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        setContentView(R.layout.activity_full_screen_photo);
        GlobalContents.setStatusBarColor(this);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new FullScreenPhotoAdapter(this);

        viewPager.setAdapter(adapter);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras there is no photo to open, so the activity closes.
            if (extras == null) {
                finish();
                return;
            }

            photoUrl = extras.getString("photoUrl", "");
            position = extras.getInt("position", 0);
        } else {
            photoUrl = savedInstanceState.getString("photoUrl", "");
            position = savedInstanceState.getInt("position", 0);
        }

        try {
            photoDao = ContentHelper.getDbHelper(this).getPhotoDao();
            QueryBuilder<Photo, Integer> qb = photoDao.queryBuilder();
            // Descending by date puts the newest photo at index 0, so position counts from the
            // newest.
            qb.orderBy("date", false);

            // Where event is equal to currentEvent
            Where<Photo, Integer> where = qb.where();
            where.eq("eventID", currentEvent.getEventID());

            List<Photo> photoList = qb.query();

            // The photo passed in replaces the one stored at that position
            try {
                // The URL swap happens only when position is inside the list, the stored URL
                // differs and the passed URL is not blank; e.g. with 5 photos and position 2,
                // photo 2 shows photoUrl. The change is made on the loaded Photo object and no DAO
                // write follows here. Any exception in this block, such as from a photo with a
                // null URL, is swallowed and the list is shown as loaded.
                if (photoList.size() > position) {
                    if (!photoList.get(position).getUrl().equals(photoUrl) && !photoUrl.trim().isEmpty()) {
                        Photo photoToReplace = photoList.get(position);
                        photoToReplace.setUrl(photoUrl);
                        photoList.set(position, photoToReplace);
                    }
                }
            } catch(Exception ex) {

            }

            adapter.setDataList(photoList);
        } catch (SQLException ex) {
            finish();
            return;
        }

        // Applied after the adapter has its data, so the pager can move to that page.
        viewPager.setCurrentItem(position);

        View actionBack = findViewById(R.id.actionBack);
        View actionDownload = findViewById(R.id.actionDownload);
        View actionShare = findViewById(R.id.actionShare);

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionDownload.setOnClickListener(new View.OnClickListener() {
            boolean lock = false;
            public void onClick(View view) {
                // The current page, not the starting position, decides which photo is downloaded.
                if (lock) return;
                lock = true;

                Photo photo = adapter.getItem(viewPager.getCurrentItem());

                download(photo);

                lock = false;
            }
        });

        actionShare.setOnClickListener(new View.OnClickListener() {
            boolean lock = false;
            public void onClick(View view) {
                // The flag stays set until onPostExecute, so taps while the share task is running
                // are ignored.
                if (lock) return;
                lock = true;

                // Read on the UI thread before the task starts, so the page shared is the one
                // visible at the tap.
                final int currentItem = viewPager.getCurrentItem();

                new AsyncTask<String, String, String>() {

                    private Intent intent;

                    protected String doInBackground(String... strings) {
                        // A null bitmap, including when the loader throws, cancels the share by
                        // clearing the intent.
                        Bitmap bitmap = adapter.getBitmap(currentItem);

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");

                        if (bitmap == null) {
                            intent = null;
                        } else {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // JPEG at quality 100 matches the image/jpeg type set on the intent.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                            File f = FileProviderHelper.createFile(getApplication(), Environment.DIRECTORY_PICTURES, "jpg");

                            if (f != null) {
                                try {
                                    FileOutputStream out = new FileOutputStream(f);
                                    try {
                                        out.write(bytes.toByteArray());
                                    } finally {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed write clears the intent, so onPostExecute opens no
                                    // chooser.
                                    intent = null;
                                    return null;
                                }

                                Uri uri = FileProviderHelper.getUri(getApplication(), f);

                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                // The FileProvider URI with a read grant lets the receiving app
                                // open the file without storage permission.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        // Runs on the UI thread, so starting the chooser and clearing the lock are
                        // done here.
                        if (intent == null) {} else
                            startActivity(Intent.createChooser(intent, getString(R.string.action_share)));

                        lock = false;
                    }
                }.execute();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the launch values, so after recreation the pager reopens on the starting page.
        outState.putString("photoUrl", photoUrl);
        outState.putInt("position", position);
    }

    public void download(Photo photo) {
        // The file lands in the public Downloads folder as "photo-" plus the current time in
        // milliseconds, with no extension, and the system notification is shown while the download
        // runs.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(photo.getUrl()));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + (new Date()).getTime());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        DownloadHelper.startDownload(this, request);
    }

    /**
     * Pager adapter over the Photo list; each page is a view created in instantiateItem and
     * removed in destroyItem, and isViewFromObject matches the page view against itself as the key
     * object.
     */
    public class FullScreenPhotoAdapter extends PagerAdapter {
        private Activity activity;
        private List<Photo> dataList;

        private GlobalContents globalContents;
        private LayoutInflater inflater;

        public FullScreenPhotoAdapter(Activity activity) {
            this.activity = activity;
            this.dataList = new ArrayList<>();
            this.globalContents = GlobalContents.getGlobalContents(activity);
        }

        public Photo getItem(int pos) {
            return dataList.get(pos);
        }

        /**
         * Returns null when the loader throws IOException, which the share task treats as nothing
         * to share.
         */
        public Bitmap getBitmap(int pos) {
            try {
                return globalContents.getImageLoader(getItem(pos).getUrl()).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setDataList(List<Photo> dataList) {
            // Replaces the list reference and tells the pager to refresh; the list passed in is
            // used as given.
            this.dataList = dataList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.fragment_full_screen_photo, container, false);

            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.imageView);

            Photo photo = this.dataList.get(position);
            // The image is loaded straight into the TouchImageView of the new page.
            globalContents.getImageLoader(photo.getUrl(), imageView);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Casts the page view to RelativeLayout, so the root of fragment_full_screen_photo has
            // to be one.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
