/*
 * Shows one speaker's profile, read from the local database by the ID held in the fragment's
 * arguments, and refreshes it through an EventBus request. onCreateView loads the Speaker through
 * its DAO and returns null when none matches. onViewCreated renders it with draw, wires the
 * lecture list and pull-to-refresh, and then triggers onRefresh after 250 ms. onRefresh posts a
 * LoadSpeakerEvent with the user's token. The answer reaches onLoadSpeaker on the main thread,
 * which stores the new speaker, rebuilds the lecture list and tag views, and redraws. Answers are
 * delivered only while the fragment is registered on the bus, between onResume and onPause.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.GeneralLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.view.TagView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragmento para a visualização e utilização
 * de determinado palestrante
 */

public class SpeakerFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Global Contents
	 */
	private GlobalContents globalContents;

	/**
	 * Root do fragmento
	 */
	private View rootView = null;
	
	/**
	 * Activity que contém o Fragment.
	 */
	private ToolbarActivity mainActivity = null;
	
	/**
	 * Palestrante carregado
	 */
	private Speaker speaker;

	/**
	 * ID do palestrante carregado
	 */
	private int speakerID;
	
	/**
	 * Layout swipe refresher
	 */
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
	/**
	 * Helper database
	 */
	private DatabaseHelper dh;
	
	/**
	 * DAOs
	 */
	private Dao<Speaker,Integer> speakerDao;
	/**
	 * In onLoadSpeaker, each activityID from the speaker's activities JSON is looked up here to
	 * turn it into a Lecture row.
	 */
	private Dao<Lecture,Integer> lectureDao;

	/**
	 * View de quando não possui palestras.
	 */
	private View layoutNoLectures;

	/**
	 * Lista de palestras organizada
	 */
	private ListView lecturesListView;
	
	/**
	 * Adapter para a lista de palestras
	 */
	private GeneralLecturesAdapter adapter;

	/**
	 * Layout das tags
	 */
	private ViewGroup layoutTags;


	/**
	 * Lê o ID do palestrante a partir dos argumentos.
	 * @param args - Argumentos
	 */
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// -1 is the default when the key is absent. onCreateView then queries that ID, and if no
		// speaker row matches, the fragment shows nothing.
		speakerID = args.getInt("speakerID", -1);
	}


	/**
	 * Salva o ID do palestrante no estado.
	 * @param outState - Bundle de output
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreateView reads back from savedInstanceState, so the
		// ID survives recreation of the fragment.
		outState.putInt("speakerID", speakerID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Informa que esse fornecerá o menu
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with the unregister in onPause. A SpeakerEvent posted while the
		// fragment is paused is not delivered to this fragment.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A saved state takes precedence over the ID read in setArguments.
		if (savedInstanceState != null){
			speakerID = savedInstanceState.getInt("speakerID", -1);
		}

		// Inicializa contents
		dh = ContentHelper.getDbHelper(getActivity());
		// An SQLException is only printed, so speaker keeps its previous value, null on first
		// creation, and the null check below decides what happens.
		try {
			speakerDao = dh.getSpeakerDao();
			lectureDao = dh.getLectureDao();
			// queryForId gives null when no row has this ID, which leads to the early return
			// below.
			speaker = speakerDao.queryForId(speakerID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		globalContents = GlobalContents.getGlobalContents(getActivity());
		mainActivity = (ToolbarActivity) getActivity();
		// Without a speaker there is no layout, so the refresh menu is turned off as well.
		// onRefresh and draw both depend on speaker and the views inflated below.
		if (speaker == null) {
			setHasOptionsMenu(false);
			return null;
		}
		mainActivity.getSupportActionBar().setTitle(speaker.getName());
		
		// Inflate layout
		rootView = inflater.inflate(R.layout.fragment_speaker, container,
				false);
		/* Retorna o layout inflado */
		return rootView;

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// draw must run after onCreateView has set rootView and speaker. It also assigns
		// layoutTags, which onLoadSpeaker uses later.
		draw();

		// Atualizar
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
		lecturesListView = (ListView) rootView.findViewById(R.id.lecturesListView);

		// Cria e popula adapter
		adapter = new GeneralLecturesAdapter(getActivity());
		// The adapter starts empty and is filled only by a successful onLoadSpeaker.
		lecturesListView.setAdapter(adapter);
		lecturesListView.setOnItemClickListener (
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {
						// Acessa qual lecture foi clicada
						Lecture lecture = adapter.getItem(position);

						// Intent da palestra
						Intent lectureIntent = new Intent(mainActivity, LectureActivity.class);
						// The lecture's activity ID is what LectureActivity receives under the
						// "lectureID" key.
						lectureIntent.putExtra("lectureID", lecture.getActivityID());
						mainActivity.startActivity(lectureIntent);
						GlobalContents.slideTransitionBegin(mainActivity);
					}
				}
		);

		// Dá UM SWIPE ver se atualizado
		new Handler().postDelayed(
				new Runnable() {
					// The Handler is created on the main thread, so onRefresh runs there once, 250
					// ms after the view is created, and each new view fetches the speaker from the
					// server without any user action.
					@Override
					public void run() { onRefresh(); }
				},
				250);
	}
	

	/**
	 * Renderiza todos os componentes do fragmento
	 * com base no palestrante atual
	 */
	public void draw(){
		
		// The views are looked up again on every call, because draw runs both at creation and
		// after each successful load.
		TextView textName = (TextView)rootView.findViewById(R.id.textName);
		ImageView imagePicture = (ImageView)rootView.findViewById(R.id.imagePicture);
		TextView textHeadline = (TextView)rootView.findViewById(R.id.textHeadline);
		TextView textEmail = (TextView)rootView.findViewById(R.id.textEmail);
		TextView textDescription = (TextView)rootView.findViewById(R.id.textDescription);
		
		final View layoutSocialNetwork = rootView.findViewById(R.id.layoutSocialNetwork);
		View layoutDescription = rootView.findViewById(R.id.layoutDescription);
		
		View facebookProfile = rootView.findViewById(R.id.facebookProfile);
		View linkedInProfile = rootView.findViewById(R.id.linkedInProfile);
		View twitterProfile = rootView.findViewById(R.id.twitterProfile);
		View instagramProfile = rootView.findViewById(R.id.instagramProfile);
		View webSiteProfile = rootView.findViewById(R.id.webSiteProfile);
		
		TextView facebookID = (TextView) rootView.findViewById(R.id.facebookID);
		TextView linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
		TextView twitterID = (TextView) rootView.findViewById(R.id.twitterID);
		TextView instagramID = (TextView) rootView.findViewById(R.id.instagramID);
		TextView websiteID = (TextView) rootView.findViewById(R.id.websiteID);
		
		View layoutActivities = rootView.findViewById(R.id.layoutActivities);

		layoutTags = (ViewGroup) rootView.findViewById(R.id.layoutTags);


		// Facebook Profile
		if (!speaker.getFacebook().equals("")) {

			// An empty string means no profile. Because the check uses equals on the getter's
			// result, a null value would throw here, and the same holds for the other networks.
			facebookProfile.setVisibility(View.VISIBLE);
			// Open Facebook App
			facebookProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent facebookIntent;
					try {
						mainActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						facebookIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://profile/" + speaker.getFacebook() ));
					} catch (Exception e) {
						facebookIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://facebook.com/profile.php?id=" + speaker.getFacebook() ));
					}
					startActivity(facebookIntent);
				}
			});
		} else
			facebookProfile.setVisibility(View.GONE);


		// LinkedIn Profile
		if (!speaker.getLinkedIn().equals("")) {
			linkedInProfile.setVisibility(View.VISIBLE);
			// Open LinkedIn App
			linkedInProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// SocialNetworkHelper builds the intent for the LinkedIn value, so whether an
					// app or a browser opens is decided there.
					Intent openLinkedinIntent = SocialNetworkHelper.getOpenLinkedinIntent(
							getActivity(),
							speaker.getLinkedIn());
					startActivity(openLinkedinIntent);
				}
			});
		} else
			linkedInProfile.setVisibility(View.GONE);
		
		// Instagram Profile
		if (!speaker.getInstagram().equals("")) {
			instagramProfile.setVisibility(View.VISIBLE);
			// Open Instagram App
			instagramProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String instagramId = speaker.getInstagram();
					if (instagramId.contains("http") || instagramId.contains("linkedin.com"))
						instagramId = instagramId.substring(instagramId.lastIndexOf('/') + 1);
					Intent instagramIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.instagram.com/" + instagramId));
					String instagramPackageID = "com.instagram.android";
					if (GlobalContents.isPackageInstalled(instagramPackageID, getActivity()))
						instagramIntent.setPackage(instagramPackageID);
					startActivity(instagramIntent);
				}
			});
		} else
			instagramProfile.setVisibility(View.GONE);
	
		// Twitter Profile
		if (!speaker.getTwitter().equals("")) {
			twitterProfile.setVisibility(View.VISIBLE);
			// Open Twitter App
			twitterProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent twitterIntent;
					try {
						mainActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
						twitterIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("twitter://user?screen_name=" + speaker.getTwitter() ));
						twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} catch (Exception e) {
						twitterIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/" + speaker.getTwitter() ));
					}
					startActivity(twitterIntent);
				}
			});
		} else
			twitterProfile.setVisibility(View.GONE);
				
		// Website Profile
		if (!speaker.getWebsite().equals("")) {
			webSiteProfile.setVisibility(View.VISIBLE);
			// Open Browser
			webSiteProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String website = speaker.getWebsite();
					if (Uri.parse(website).getScheme() == null)
						website = "http://" + website;
					Intent websiteIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(website));
					websiteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(websiteIntent);
				}
			});
		} else
			webSiteProfile.setVisibility(View.GONE);

		// Esconde se não possuir Facebook, LinkedIn nem Twitter
		if (    speaker.getFacebook().equals("") &&
				speaker.getLinkedIn().equals("") &&
				speaker.getTwitter().equals(""))
			layoutSocialNetwork.setVisibility(View.GONE);


		// Preenche texto
		textName.setText(speaker.getName());
		// The text is set before the empty check. An empty email therefore hides the view instead
		// of leaving a blank line.
		textEmail.setText(speaker.getEmail());
		if (speaker.getEmail().equals(""))
			textEmail.setVisibility(View.GONE);
		globalContents.getImageLoader(speaker.getImage(), imagePicture, speaker.getName());
		// The full-screen viewer is attached only when there is an image URL. With an empty URL,
		// clicking the picture does nothing.
		if (!speaker.getImage().equals(""))
			imagePicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
					intent.putExtra("photoUrl", speaker.getImage());
					intent.putExtra("display", true);
					mainActivity.startActivity(intent);
				}
			});
		textHeadline.setText(speaker.getHeadline());
		// The description goes through htmlLinkify rather than setText, and its whole section is
		// hidden below when the description is empty.
		TextUtil.htmlLinkify(textDescription, speaker.getDescription());

		if (speaker.getDescription().equals(""))
			layoutDescription.setVisibility(View.GONE);

	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing items are cleared first, so after inflation the menu holds the refresh entries
		// from R.menu.refresh.
		if (menu.hasVisibleItems())
			menu.clear();
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			// The toolbar action takes the same path as a pull gesture: the spinner is shown and a
			// new LoadSpeakerEvent is posted.
			onRefresh();
		}
        return true;
    }

	/**
	 * Atualiza o palestrante
	 */
	public void onRefresh(){
		// Exibe SwipeRefresher
		mPullToRefreshLayout.setRefreshing(true);
		
		// Chama um serviço do EventBus para puxar Palestrante
		EventBus.getDefault().post(new SpeakerService.LoadSpeakerEvent(
				globalContents.getAuthenticatedUser().getTokenID(),
				speaker
		));
	}
	
	
	/**
	 * EventBus para receber o callback
	 * @param ev - Evento com a resposta
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadSpeaker(SpeakerService.SpeakerEvent ev){
		// A null response (no connection) or body is treated as a failed request. The cached
		// speaker stays on screen and only a snackbar is shown.
		if (ev.response != null && ev.response.body() != null){
			// The server copy replaces the cached speaker and is saved, so the next onCreateView
			// finds the updated row.
			speaker = ev.response.body();
			speaker.saveToBD(mainActivity);
			// Desserializa JSON
			JsonArray activities = speaker.getActivities() == null || speaker.getActivities().isEmpty() ? new JsonArray() : new JsonParser().parse(speaker.getActivities()).getAsJsonArray();
			// With no activities, the placeholder view is shown in place of the list.
			if (activities.size() == 0){
				layoutNoLectures.setVisibility(View.VISIBLE);
				lecturesListView.setVisibility(View.GONE);
			}
			else {
				// Preenche lista
				layoutNoLectures.setVisibility(View.GONE);
				lecturesListView.setVisibility(View.VISIBLE);

				// Itera entre as palestras e guarda no array
				List<Lecture> lectureList = new ArrayList<>();
				for (int i = 0; i < activities.size(); i++){
					try {
						// Each element must have an integer activityID. IDs with no local Lecture
						// row return null and are skipped, so the list can be shorter than the
						// JSON array.
						Lecture lecture = lectureDao.queryForId(
								activities.get(i).getAsJsonObject().get("activityID").getAsInt());
						if (lecture != null){
							// Atribui um palestrante às palestras baixadas
							speaker.bindLecture(lecture,mainActivity);
							lectureList.add(lecture);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// The adapter's data is replaced with this call's list, not appended to.
				adapter.updateDataSet(lectureList);

			}

			// Itera entre todas as TAGS
			List<com.dalmeria.inevent.content.Tag> tags = speaker.getTags();
			ViewGroup tagsListLayout =
					((ViewGroup)rootView.findViewById(R.id.tagsListView));
			// Removing the old children first keeps repeated refreshes from stacking duplicate tag
			// views.
			tagsListLayout.removeAllViews();
			if (tags != null && !tags.isEmpty()){
				for (com.dalmeria.inevent.content.Tag tag : tags)
					tagsListLayout.addView(TagView.createTag(getActivity(), tag));
				// layoutTags was assigned by the first draw call in onViewCreated, so it is set by
				// the time this event arrives.
				layoutTags.setVisibility(View.VISIBLE);
			}
			else {
				layoutTags.setVisibility(View.GONE);
			}
			// Redraws the header, links and description from the new speaker. draw also reattaches
			// the click listeners, which read the speaker field when clicked.
			draw();
		} else { // Se houve um erro mostre
			// On failure, the cached profile and list stay as they are.
			SnackbarHelper.make(rootView,R.string.snackbar_text_network_error);
		}
		// Cancela o loading da SwipeView (independente de erro ou não)
		if (mPullToRefreshLayout != null)
			mPullToRefreshLayout.setRefreshing(false);
	}
}
