/*
 * Shows the comments of one lecture, loads them page by page through the default event bus, and
 * lets the user post new comments and delete existing ones. The lecture comes from the shared
 * global contents, or, after the fragment is recreated, from the database by its saved ID.
 * onResume resets the paging state and requests the first page. Each GotComments reply adds its
 * items to the adapter and moves the offset forward, and the scroll listener asks for later pages.
 * Posting and deleting run through Delegate subclasses, and on success each reloads the list from
 * the start through onRefresh.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CommentService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Admins request comments with the ALL filter and all other users with the APPROVED_ME filter, and
 * the same choice is made in every request below.
 */
public class LectureCommentsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        CommentAdapter.CommentActionListener {

    private Activity mainActivity = null;

    private GlobalContents globalContents;
    private View layoutNoComments;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    private Lecture lecture = null;
    private DatabaseHelper dh = null;
    private Dao<Lecture,Integer> lectureDao = null;

    private CommentAdapter commentAdapter = null;
    private ListView commentList = null;
    private EditText messageText;
    private View sendMessage;
    private EditText toComment = null;

    /**
     * limit is the page size of each request, and offset is how many comments have arrived so far,
     * which is where the next request starts.
     */
    private int limit = 20;
    private int offset = 0;
    private int counter = 0;
    /**
     * reachedEnd starts true, so the scroll listener does nothing until flush sets it to false.
     */
    private boolean reachedEnd = true;

    private final String ALL = "all";
    private final String APPROVED_ME = "approved+me";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        setHasOptionsMenu(true);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // After recreation the lecture is read back from the database by the ID stored in
        // onSaveInstanceState and set into the global contents again, so code that reads the
        // current lecture sees the same one.
        if (savedInstanceState != null) {
            int lectureID = savedInstanceState.getInt("lectureID");
            dh = ContentHelper.getDbHelper(mainActivity);
            try {
                lectureDao = dh.getLectureDao();
                lecture = lectureDao.queryForId(lectureID);
                globalContents.setCurrentLecture(lecture);
            } catch (SQLException e) {
                e.printStackTrace();
                mainActivity.finish();
            }
        } else {
            lecture = globalContents.getCurrentLecture();
        }
        // This catches both a missing global lecture and a saved ID with no matching row, since
        // ORMLite's queryForId returns null in that case.
        if (lecture == null) {
            ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
            mainActivity.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("lectureID", lecture.getActivityID());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When onCreate has already finished the activity, no layout is inflated.
        if (getActivity().isFinishing())
            return null;
        return inflater.inflate(R.layout.fragment_lecture_comments, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // This has the same guard as onCreateView, so none of the view setup runs for a finishing
        // activity.
        if (getActivity().isFinishing())
            return;

        super.onViewCreated(rootView, savedInstanceState);

        messageText = (EditText) rootView.findViewById(R.id.messageText);
        sendMessage = rootView.findViewById(R.id.sendMessage);
        layoutNoComments = rootView.findViewById(R.id.layoutNoComments);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        commentList = (ListView) rootView.findViewById(R.id.listView);
        // The adapter starts with null data, and flush in onResume gives it an empty list before
        // any reply adds to it.
        commentAdapter = new CommentAdapter(mainActivity, null, this);
        commentList.setAdapter(commentAdapter);

        mPullToRefreshLayout.setScrollView(commentList);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The constructor checks the text and starts the request itself, and the instance
                // goes to DefAPI as the callback.
                new SendComment(messageText.getText().toString());
            }
        });
    }

    public void configureScrollListener() {

        // Every flush sets a new listener here, so its scroll state starts over along with the
        // paging fields.
        commentList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // A load is skipped when the list holds less than one page (12 items against a
                // limit of 20 means the first page came back short), when an earlier reply ended
                // the paging, or while offset is still 0, because the first page is already
                // requested by onResume or onRefresh.
                if (totalItemsCount < limit || reachedEnd || offset <= 0)
                    return;

                mPullToRefreshLayout.setRefreshing(true);
                EventBus.getDefault().post(new CommentService.GetComments(
                        globalContents.getAuthenticatedUser(),
                        lecture, limit, offset,
                        globalContents.getAuthenticatedUser().isAdmin() ? ALL : APPROVED_ME));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items the activity added, so only this menu's items show.
        menu.clear();
        inflater.inflate(R.menu.lecture_comment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                break;
            case android.R.id.home:
                mainActivity.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the first request lets the reply be delivered, and onPause
        // unregisters again.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Each resume starts over at offset 0 with an empty list.
        flush();
        EventBus.getDefault().post(new CommentService.GetComments(
                globalContents.getAuthenticatedUser(), lecture, limit, offset,
                globalContents.getAuthenticatedUser().isAdmin() ? ALL : APPROVED_ME));
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotEditComments(CommentService.GotEditComments e) {
        if (e.response != null &&
                e.response.code() == 200 &&
                e.response.body() != null) {
            commentAdapter.replace(e.response.body());
            commentAdapter.notifyDataSetChanged();
        } else {
            reachedEnd = true;
        }
        mPullToRefreshLayout.setRefreshing(false);
        if (commentAdapter.data != null &&
                commentAdapter.data.isEmpty())
            layoutNoComments.setVisibility(View.VISIBLE);
        else
            layoutNoComments.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotComments(CommentService.GotComments e) {
        // A successful reply with zero items also counts as the end of the list.
        if (e.response != null &&
                e.response.code() == 200 &&
                e.response.body() != null &&
                e.response.body().size() > 0) {
            List<Comment> tmp = e.response.body();
            // Each received page is inserted at the front of the adapter in the reverse of the order
            // the server sent it, so older pages stay ahead of newer ones.
            for (int i = 0; i < tmp.size(); i++) {
                Comment comment = tmp.get(i);
                // As a trace, a page [a, b, c] gives [c, b, a], and a following page [d, e] gives
                // [e, d, c, b, a].
                commentAdapter.data.add(0, comment);
            }
            commentAdapter.notifyDataSetChanged();
            // After two full pages of 20, offset is 40, which becomes the start of the next
            // request.
            offset += tmp.size();
            counter++;
        } else {
            reachedEnd = true;
        }
        mPullToRefreshLayout.setRefreshing(false);
        if (commentAdapter.data != null &&
                commentAdapter.data.isEmpty())
            layoutNoComments.setVisibility(View.VISIBLE);
        else
            layoutNoComments.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommentsError(CommentService.GotCommentsError e) {
        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        mPullToRefreshLayout.setRefreshing(false);
    }

    class SendComment extends Delegate {
        public SendComment(String m) {

            // Text shorter than 3 characters, such as "ok", shows an error on the field and sends
            // nothing, and the typed text stays.
            if (m.length() < 3) {
                messageText.setError(getString(R.string.errTextTooShort));
                return;
            }

            // The field is cleared before the result is known.
            messageText.setText("");
            mPullToRefreshLayout.setRefreshing(true);
            // The lecture ID is sent as a string together with the user's token, and DefAPI later
            // calls requestResults on this delegate.
            Comment.create(
                    globalContents.getAuthenticatedUser().getTokenID(),
                    String.valueOf(lecture.getActivityID()),
                    m,
                    new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String errMsg) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.code()) {
                    case 200: {
                        // After a successful send the list is reloaded from offset 0, so the new
                        // comment shows wherever the server puts it.
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentSent, mainActivity);
                    } break;
                    case 406: {
                        ToastHelper.make(R.string.toastCannotBeStaff, mainActivity);
                    } break;
                    case 401: {
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                    } break;
                    default: {
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                    } break;
                }
            } else {
                // Without internet the response is not read at all, only a toast is shown.
                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
            }
        }

        @Override
        public Context getContext() {
            // Delegate uses this to get the host activity as its context.
            return mainActivity;
        }
    }

    @Override
    public void deleteComment(Comment c) {
        new DeleteComment(c);
    }

    class DeleteComment extends Delegate {
        public DeleteComment(Comment c) {
            mPullToRefreshLayout.setRefreshing(true);
            // The delete request carries the user's token, and its result comes back to
            // requestResults below.
            c.remove(
                    globalContents.getAuthenticatedUser().getTokenID(),
                    new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String errMsg) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.code()) {
                    case 200: {
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentDeleted, mainActivity);
                    } break;
                    case 401: {
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                    } break;
                    // A 406 reply shows no message here, while SendComment shows one for the same
                    // code.
                    case 406: {

                    } break;
                    default: {
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                    } break;
                }
            } else {
                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * This resets paging to the first page and gives the adapter a new empty list. It must run
     * before a request made with offset 0, otherwise new items would be added to the old list.
     */
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        commentAdapter.data = new ArrayList<>();
        commentAdapter.notifyDataSetChanged();
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        try {
            mPullToRefreshLayout.setRefreshing(true);
        } catch (Exception e) {

        }
        flush();
        // This requests the first page again, with limit 20 and the offset of 0 that flush has
        // just set.
        EventBus.getDefault().post(new CommentService.GetComments(
                globalContents.getAuthenticatedUser(), lecture, limit, offset,
                globalContents.getAuthenticatedUser().isAdmin() ? ALL : APPROVED_ME));
    }
}
