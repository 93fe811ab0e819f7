/*
 * Lists the current event's sponsors grouped by category, with pull-to-refresh, an empty-state
 * view and a search box that filters by company name. When the view is created it builds the
 * category list from the local database, shows it and posts a load request with the user's token
 * on the default EventBus. A successful reply is passed on as SaveSponsorsEvent to a background
 * handler that deletes the stored sponsors and categories, saves the new ones, rebuilds from the
 * database and posts SponsorsSavedEvent. The main-thread handler of that event updates the adapter
 * and the empty state.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.view.HeaderListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the pull-to-refresh listener and as the SPONSOR tab, which scrolls back to the top
 * when reselected.
 */
public class SponsorsFragment extends InEventFragment
        implements SwipeRefreshLayout.OnRefreshListener, InEventTab {
    private View rootView = null;
    private ToolbarActivity mainActivity = null;
    private HeaderListView listView;
    /**
     * Sponsors grouped by category from the last database build; volatile because the background
     * save replaces it while the main thread reads it for display and search.
     */
    private volatile List<SponsorsAdapter.Category> categoryList = new ArrayList<SponsorsAdapter.Category>();
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private Dao<Sponsor, Integer> sponsorDao;
    private Dao<Category, Integer> categoryDao;
    /**
     * Made in buildSponsorsFromBD and reused by onSaveSponsors to iterate the categories to
     * delete, so a build must run before any save.
     */
    private QueryBuilder<Category,Integer> categoryQueryBuilder;
    private DatabaseHelper dh;
    private Event event;
    private View layoutNoContent;
    private GlobalContents globalContents;
    private Person user;
    private SponsorsAdapter adapter;
    /**
     * Current search text, stored back lowercased and without accents by queryForSponsor.
     */
    private String query = new String("");
    /**
     * Sponsors from the last database build; onSaveSponsors deletes exactly these before saving
     * the new ones.
     */
    private List<Sponsor> sponsorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.dh = ContentHelper.getDbHelper(getActivity());
        this.globalContents = GlobalContents.getGlobalContents(getActivity());
        // The current event and authenticated user are read once here, and every later load and
        // query uses these values.
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
        this.mainActivity = (ToolbarActivity) getActivity();
        try {
            sponsorDao = dh.getSponsorDao();
            categoryDao = dh.getCategoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sponsors, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers with the bus. onPause unregisters and onResume registers again when needed.
        EventBusHelper.register(EventBus.getDefault(), this);

        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.SPONSOR, mainActivity);

        listView = (HeaderListView) rootView.findViewWithTag("listView");
        this.layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

        ((ImageView) rootView.findViewById(R.id.imagePlaceholder)).setBackgroundResource(R.drawable.sponsors_empty);
        ((TextView) rootView.findViewById(R.id.textTitle)).setText(R.string.text_no_content_sponsors_title);
        ((TextView) rootView.findViewById(R.id.textMessage)).setText(R.string.text_no_content_sponsors_message);

        this.mPullToRefreshLayout =
                (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        this.mPullToRefreshLayout.setOnRefreshListener(this);
        // Ties the pull gesture to the list's scrolling.
        this.mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Built before the adapter is created, so the adapter starts with any sponsors already
        // stored.
        buildSponsorsFromBD();

        adapter = new SponsorsAdapter(categoryList, mainActivity);
        listView.setAdapter(adapter);

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // The spinner shows only when nothing is stored; with stored sponsors the refresh runs
        // without it.
        if (categoryList.size() > 0) {
            refresh(false);
        } else {
            refresh(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mainActivity = (ToolbarActivity) getActivity();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Monta a lista de patrocinadores por categoria a partir de todos os patrocinadores
     * retornados pela consulta.
     */
    private synchronized void buildSponsorsFromBD() {
        // Starts empty so a failed query leaves an empty list rather than the previous one.
        this.sponsorList = new ArrayList<>();
        try {
            categoryQueryBuilder = categoryDao.queryBuilder();
            QueryBuilder<Sponsor,Integer> queryBuilder = sponsorDao.queryBuilder();
            // Joins sponsors with their category, keeps those of the current event and orders by
            // category ID, then company name.
            sponsorList = queryBuilder.join(categoryQueryBuilder).orderBy("category_id",
                    true).orderBy("companyName", true).where().eq("eventID",
                    event.getEventID()).query();

            //Associa a categoria completa aos patrocinadores em memória
            Set<Sponsor> set = new HashSet<>(sponsorList);
            for (Sponsor sponsor : set) {
                // Replaces each distinct sponsor's category with the row loaded by its ID, one
                // lookup per sponsor.
                sponsor.setCategory(categoryDao.queryForId(sponsor.getCategory().getId()));
            }
            sponsorList = new ArrayList<>(set);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (sponsorList == null) {
            sponsorList = new ArrayList<Sponsor>();
        }
        // Grouping by category is done by the adapter's helper; the result replaces the shared
        // list in one assignment.
        this.categoryList = SponsorsAdapter.mountSponsorsByCategory(sponsorList);
    }

    /**
     * Carrega os patrocinadores da API
     */
    private void refresh(boolean loud) {
        // The flag only turns on the spinner; the request is the same either way.
        if (loud) mPullToRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Posts the load request with the user's token and the event; replies come back as
        // SponsorListEvent or SponsorErrorEvent.
        EventBus.getDefault().post(new SponsorService.LoadSponsorListEvent(user.getTokenID(), event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSponsors(SponsorService.SponsorListEvent response) {
        // A null body counts as a network error: a snackbar shows and the spinner stops, and the
        // stored list stays on screen.
        if (response.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

            if (mPullToRefreshLayout != null) mPullToRefreshLayout.setRefreshing(false);
        } else {
            // Saving is posted as its own event so the database work runs on a background thread.
            EventBus.getDefault().post(new SaveSponsorsEvent(response.response.body()));
        }
    }

    /**
     * Synchronized with buildSponsorsFromBD on the fragment, so a save and a rebuild never
     * overlap. It first deletes the sponsors from the last build and the categories the saved
     * query builder returns; a failure is printed and saving goes on.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onSaveSponsors(SaveSponsorsEvent event) {
        List<JsonResponse> response = event.sponsorList;
        try {

            CloseableIterator<Category> iterator = categoryQueryBuilder.iterator();
            for (Sponsor sp : sponsorList) {
                sponsorDao.delete(sp);
            }
            while (iterator.hasNext()) {
                Category cat = iterator.next();
                categoryDao.delete(cat);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (JsonResponse jsonResponse : response) {
            // Each response item holds a category name, its index and a sponsors array; the
            // category is created or updated from index and name, and each sponsor is linked to it
            // and saved.
            JsonArray sponsorArray = jsonResponse.self.get("sponsors").getAsJsonArray();
            for(int i = 0; i < sponsorArray.size(); i++) {
                String name = jsonResponse.self.get("category").getAsString();
                int index = jsonResponse.self.get("index").getAsInt();
                Category category = new Category(index, name);
                try {
                    categoryDao.createOrUpdate(category);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                for (JsonElement jsonElement : jsonResponse.self.get("sponsors").getAsJsonArray()) {
                    Sponsor sponsor = new Sponsor(jsonElement.getAsJsonObject());
                    sponsor.setCategory(category);
                    sponsor.saveToBD(getActivity());
                }
            }
        }

        // Rebuilds from the database on this background thread, then hands off to the main thread
        // to redraw.
        buildSponsorsFromBD();
        EventBus.getDefault().post(new SponsorsSavedEvent());
    }

    public class SponsorsSavedEvent {
    }

    public class SaveSponsorsEvent {
        /**
         * The raw response items, one per category.
         */
        public List<JsonResponse> sponsorList;

        public SaveSponsorsEvent(List<JsonResponse> sponsorList) {
            this.sponsorList = sponsorList;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsSaved(SponsorsSavedEvent event) {
        // Counts sponsors over all categories: categories with 3 and 0 sponsors give 3, so the
        // list stays visible; only a total of 0 shows the empty view.
        int sponsorsQuantity = 0;
        for (SponsorsAdapter.Category category : categoryList) {
            sponsorsQuantity += category.sponsorList.size();
        }

        //Mostra a mensagem caso não existam patrocinadores
        if (sponsorsQuantity == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // The adapter gets the full list, so any search filter in place is replaced.
        adapter.setDataSet(categoryList);
        if (mPullToRefreshLayout != null) mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsError(SponsorService.SponsorErrorEvent event) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPONSOR;
    }

    @Override
    public void onTabReSelect() {
        // Both checks guard a reselect that comes before the view is built.
        if (listView != null && listView.getListView() != null) {
            listView.getListView().smoothScrollToPosition(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        MaterialSearchView searchView =
                (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        // Ties the activity's search view to this fragment's search item.
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        searchView.setHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit and each text change both filter; submit also hides the keyboard, and
                // returning true marks the event handled.
                query = s;
                queryForSponsor();
                GlobalContents.dismissKeyboard(SponsorsFragment.this.mainActivity);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                queryForSponsor();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Pesquisa o patrocinador de acordo com a string de busca
     */
    private void queryForSponsor() {
        /* Se a lista de patrocinadores ainda não foi montada */
        if (categoryList == null) return;

        /* Se existem patrocinadores na lista */
        if (categoryList.size() > 0) {

            /* Cria a lista temporária para armazenar o resultado da pesquisa */
            List<SponsorsAdapter.Category> tempList = new ArrayList<SponsorsAdapter.Category>();

            /* Deixa a string de pesquisa em caixa baixa e sem acentuação */
            query = TextUtil.removeAccentuation(query.toLowerCase());

            /* Itera a lista de categorias da lista original */
            for(SponsorsAdapter.Category actualCategory : categoryList) {
                // Each category is copied with a fresh sponsor list, so filtering never changes
                // categoryList, and categories with no match are still added, empty. Both sides
                // are lowercased and stripped of accents, so a name containing "Café" matches the
                // query "cafe", and an empty query matches every sponsor.
                SponsorsAdapter.Category tempCategory = new SponsorsAdapter.Category();
                tempCategory.name = actualCategory.name;
                tempCategory.sponsorList = new ArrayList<Sponsor>();

                /* Itera a lista de patrocinadores da categoria original */
                for (Sponsor actualSponsor : actualCategory.sponsorList) {
                    /* Se o nome do patrocinador contém a string de busca */
                    if (TextUtil.removeAccentuation(actualSponsor.getCompanyName()
                            .toLowerCase()).contains(query)) {
                        /* Adiciona o patrocinador na categoria temporária */
                        tempCategory.sponsorList.add(actualSponsor);
                    }
                }
                /* Adiciona a categoria temporária na lista de resultado */
                tempList.add(tempCategory);
            }
            /* Atualiza a lista de categorias do adaptador para a lista temporária (resultado da busca) */
            adapter.setDataSet(tempList);
        }
    }

}
