/*
 * Application object that sets up crash reporting before onCreate. In onCreate it quiets ORMLite
 * logging, sets the API region, builds the service objects around the default EventBus, registers
 * each of them and itself as subscribers, and schedules uploads through AlarmManager. It also
 * handles app-wide bus events. Unauthorized access signs out and restarts MainActivity as a fresh
 * task. An exit event clears the current event the same way. A share request sends text directly,
 * or, when a picture is given, first checks storage permissions and loads the image. The lock and
 * lastShareIntentEvent fields carry one picture share across the permission check and the
 * background task.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.GamingService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.MaterialsService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.PhotoService;
import com.dalmeria.inevent.service.QuestionService;
import com.dalmeria.inevent.service.QuizService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.inevent.service.TrackingService;

import java.io.IOException;
import java.util.List;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InEvent extends MultiDexApplication {
    /********** Services Pack **********/
    private TrackingService trackingService;
    public EventService eventService;
    private LectureService lectureService;
    public CompanyService companyService;
    private PersonService personService;
    private FeedService feedService;
    private FileService fileService;
    private SpeakerService speakerService;
    private NotificationService notificationService;
    private AdvertisementService advertisementService;
    private QuizService quizService;
    private LinkService linkService;
    private SponsorService sponsorService;
    private SignInService signInService;
    private CheckInOutService checkInOutService;
    private LodgingService lodgingService;
    private FeedbackService feedbackService;
    private LinkedInService linkedInService;
    private EventBeaconService eventBeaconService;
    private GamingService gamingService;
    private PhotoService photoService;
    private ChatService chatService;
    private CommentService commentService;
    private MaterialsService materialsService;
    private QuestionService questionService;
    /************************************/

    private ApplicationSubscribers applicationSubscribers;
    private UploadIntentHelper uploadIntentHelper;

    /********** Event Pack **********/
    public static class InEventerNotEnrolled {}
    /**
     * Posting this on the default bus triggers onUnauthorizedAccess.
     */
    public static class UnauthorizedEvent {}
    /**
     * Posting this on the default bus triggers onExitEvent.
     */
    public static class OnExitEvent {}
    /*************************************/

    public static final boolean release = true;

    /**
     * True while a picture share is in progress. onShareIntent drops new requests until it is
     * cleared in onPostExecute or on permission denial.
     */
    private boolean lock = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Crash reporting is set up here, before onCreate, so failures during onCreate can also be
        // reported. Any setup exception is swallowed so the app still starts.
        super.attachBaseContext(base);

        try {
            CoreConfigurationBuilder acraBuilder = new CoreConfigurationBuilder(this);

            acraBuilder.setBuildConfigClass(BuildConfig.class)
                    .setReportFormat(StringFormat.JSON);

            // Reports are sent as JSON in a POST to the API base URL with the action error.create.
            acraBuilder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                    .setUri(NetworkHelper.baseURL + "?action=" + "error.create&tokenID=" + "TOKEN_ID_PLACEHOLDER")
                    .setHttpMethod(HttpSender.Method.POST)
                    .setEnabled(true);

            ACRA.init(this, acraBuilder);
        } catch (Exception e){

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //silence logs
        System.setProperty("com.j256.ormlite.logger.level","ERROR");
        System.setProperty("log.tag.ORMLite", "ERROR");
        System.setProperty("log.tag.DaoManager", "ERROR");
        System.setProperty("log.tag.TableUtils", "ERROR");
        System.setProperty("com.j256.ormlite.logger.file","log.out");

        ContentHelper.setApiRegion(this, "eu");

        EventBus bus = EventBus.getDefault();

        // The service fields stay null until this call, so it must come before the register calls
        // that follow.
        instantiateServices(bus);

        bus.register(trackingService);
        bus.register(eventService);
        bus.register(lectureService);
        bus.register(personService);
        bus.register(companyService);
        bus.register(feedService);
        bus.register(fileService);
        bus.register(speakerService);
        bus.register(notificationService);
        bus.register(advertisementService);
        bus.register(quizService);
        bus.register(linkService);
        bus.register(sponsorService);
        bus.register(signInService);
        bus.register(checkInOutService);
        bus.register(lodgingService);
        bus.register(feedbackService);
        bus.register(eventBeaconService);
        bus.register(linkedInService);
        bus.register(gamingService);
        bus.register(photoService);
        bus.register(chatService);
        bus.register(commentService);
        bus.register(materialsService);
        bus.register(questionService);
        // Registers the application itself for the unauthorized, exit and share events it handles
        // below.
        bus.register(this);

        applicationSubscribers = new ApplicationSubscribers(this);

        AlarmManager alm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        uploadIntentHelper = new UploadIntentHelper(alm, getApplicationContext());
        // Uses the application context, so the schedule doesn't depend on any activity.
        uploadIntentHelper.scheduleUpload();
    }

    /**
     * Each service gets the shared bus and this application, except TrackingService, which takes
     * only the application, and LinkedInService, which takes only the bus.
     */
    public void instantiateServices(EventBus bus){
        trackingService = new TrackingService(this);
        eventService = new EventService(bus, this);
        lectureService = new LectureService(bus, this);
        personService = new PersonService(bus, this);
        companyService = new CompanyService(bus, this);
        feedService = new FeedService(bus, this);
        fileService = new FileService(bus, this);
        speakerService = new SpeakerService(bus, this);
        notificationService = new NotificationService(bus, this);
        advertisementService = new AdvertisementService(bus, this);
        quizService = new QuizService(bus, this);
        linkService = new LinkService(bus, this);
        sponsorService = new SponsorService(bus, this);
        signInService = new SignInService(bus, this);
        checkInOutService = new CheckInOutService(bus, this);
        lodgingService = new LodgingService(bus, this);
        feedbackService = new FeedbackService(bus, this);
        linkedInService = new LinkedInService(bus);
        eventBeaconService = new EventBeaconService(bus, this);
        gamingService = new GamingService(bus, this);
        photoService = new PhotoService(bus, this);
        chatService = new ChatService(bus, this);
        commentService = new CommentService(bus, this);
        materialsService = new MaterialsService(bus, this);
        questionService = new QuestionService(bus, this);
    }

    /**
     * Runs on the main thread because it starts an activity. Sign-out errors are ignored so the
     * redirect still happens. The flags replace the whole task with MainActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorizedAccess(UnauthorizedEvent ev){
        try{
            GlobalContents.signOut(this);
        } catch (Exception e){}

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(OnExitEvent ev){
        // Shows the closed-access toast, then drops the current event for the session, ignoring
        // any error, and restarts MainActivity as a fresh task.
        ToastHelper.make(R.string.event_access_closed, this);
        try{
            GlobalContents.getGlobalContents(this).destroyCurrentEventForSession();
        } catch (Exception e){}

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Holds the pending picture share. The permission callbacks are registered once per manager
     * and reused, so they read this field instead of capturing an event that may be stale.
     */
    private ShareIntentEvent lastShareIntentEvent;

    /**
     * The bitmap is fetched with a blocking get() inside doInBackground, then inserted into
     * MediaStore to obtain a content URI for EXTRA_STREAM. onPostExecute runs on the main thread,
     * releases the lock, clears the pending event, and shows the chooser from the requesting
     * activity.
     */
    private void doShareWithImage(final ShareIntentEvent ev){
        AsyncTask<String, String, String> after = new AsyncTask<String, String, String>() {
            private Intent intent;

            @Override
            protected String doInBackground(String... strings) {
                Uri imageUri = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/*");
                    // get() blocks this background thread until the image loader returns the
                    // bitmap.
                    Bitmap icon = GlobalContents.getGlobalContents(ev.activity).getImageLoader(ev.picture).get();

                    if(icon != null){
                        // insertImage returns the new image's content URI as a string, or null, in
                        // which case the stream extra stays null.
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), icon, "temporary_file", null);
                        if(path != null) imageUri = Uri.parse(path);
                    } else {
                        // With no bitmap, nulling the intent makes onPostExecute skip the chooser,
                        // but it still releases the lock.
                        intent = null;
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The intent was created as a view intent. It becomes a send intent only here,
                // after the image step.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.putExtra(Intent.EXTRA_TEXT, ev.text);

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                lock = false;
                lastShareIntentEvent = null;
                try {
                    // The chooser is started from the requesting activity, and any launch failure
                    // is only printed.
                    if(intent != null) ev.activity.startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        after.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareIntent(ShareIntentEvent ev){
        // A share already in progress, or one with no activity to launch from, is ignored.
        if(lock) return;
        if(ev.activity == null) return;

        if(ev.picture != null) {
            // The activity must expose a PermissionsManager through ActionPermission. Otherwise a
            // picture share is ignored without setting the lock.
            if(!(ev.activity instanceof ActionPermission)) return;

            lock = true;
            final int REQ_SHARE = 8;

            lastShareIntentEvent = ev;

            PermissionsManager permissionsManager = ((ActionPermission) ev.activity).getPermissionManager();

            PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(REQ_SHARE);

            String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
            // Callbacks are reused when this manager already has them for REQ_SHARE, and every
            // path through them clears lastShareIntentEvent.
            if(permissionCallbacks == null){
                permissionCallbacks = new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        doShareWithImage(lastShareIntentEvent);
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        doShareWithImage(lastShareIntentEvent);
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        lock = false;
                        ToastHelper.make(R.string.access_storage_permission_denied, lastShareIntentEvent.activity);
                        lastShareIntentEvent = null;
                    }
                };

                permissionsManager.registerPermissionCallbacks(REQ_SHARE, permissionCallbacks);
            }

            permissionsManager.doCheckForPermissions(ev.activity, REQ_SHARE, R.string.access_storage_rationale, permission);
        } else {
            // Without a picture, it first checks that some app accepts an image/jpeg send. Only
            // then does it send the text as text/plain. With no such app, nothing happens.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if(!list.isEmpty()){
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                // NEW_TASK is set on this launch, which goes through the activity passed in the
                // event.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, ev.text);
                ev.activity.startActivity(i);
            }
        }
    }

    /**
     * Returns "Android " plus the matching VERSION_CODES name, a comma, and Build.MODEL, e.g.
     * "Android LOLLIPOP, Pixel" on SDK 21. The local release variable hides the static field of
     * the same name.
     */
    public static String getDeviceModel() {
        String release = "Android ";
        try{
            // Takes the name of the VERSION_CODES field whose value is the SDK level. On any
            // exception, the result is e.g. "Android , Pixel".
            for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
                // getInt(null) reads each static constant. The first field whose value equals
                // SDK_INT wins.
                if (field.getInt(null) == android.os.Build.VERSION.SDK_INT) {
                    release += field.getName();
                    break;
                }
            }
        } catch (Exception e){}

        String model = Build.MODEL;

        return release + ", " + model;
    }

    /**
     * A null picture selects the text-only path in onShareIntent, and a null activity makes it
     * ignore the event.
     */
    public static class ShareIntentEvent {
        public String text = null;
        public String picture = null;
        public Activity activity = null;

        public ShareIntentEvent(String text, String picture, Activity activity) {
            this.text = text;
            this.picture = picture;
            this.activity = activity;
        }
    }
}
