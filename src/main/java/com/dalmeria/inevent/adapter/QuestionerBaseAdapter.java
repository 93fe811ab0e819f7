/*
 * Provides shared list storage and server-side moderation for question list adapters, while
 * subclasses supply the row views. Questions are held in dataSet, and each setter or add method
 * refreshes the bound list view. An Edit wraps one question and sends an approve, disapprove or
 * remove request with the user's token. The adapter-wide loading flag lets only one such request
 * run at a time across all Edit instances. Its callback clears the flag and the refresh spinner,
 * then applies the result to the local question or list.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;

abstract public class QuestionerBaseAdapter extends BaseAdapter
{
    protected Activity activity;
    /**
     * Shared by every Edit of this adapter; while it is true, new approve, disapprove or remove
     * calls are dropped, not queued.
     */
    protected boolean loading = false;
    protected List<Question> dataSet = new ArrayList<>();
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected Person user;
    protected Map<Integer, Boolean> lockedQuestions = new HashMap<>();
    protected Map<Integer, Boolean> ignoredQuestions = new HashMap<>();
    protected GlobalContents globalContents;

    public void setDataSet(List<Question> newDataSet)
    {
        // Keeps the caller's list object itself, so later changes the caller makes to it appear
        // here after the next refresh.
        dataSet = newDataSet;

        notifyDataSetChanged();
    }

    public void addToDataSet(Question toAdd)
    {
        dataSet.add(toAdd);

        notifyDataSetChanged();
    }

    public void addToDataSet(List<Question> toAdd)
    {
        dataSet.addAll(toAdd);

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position)
    {
        return dataSet.get(position);
    }

    class Edit extends Delegate
    {
        /**
         * Records which request is in flight so requestResults knows how to apply a success; it
         * stays empty until the first request.
         */
        private String action = "";
        private Question question;

        public Edit(Question question)
        {
            this.question = question;
        }

        public void approve ()
        {
            if (!loading)
            {
                // The spinner and the flag are set before the request goes out, so a second tap
                // during the call is ignored.
                mSwipeRefreshLayout.setRefreshing(true);

                loading = true;
                action = "approve";

                question.approve(user.getTokenID(), new DefAPI(this));
            }
        }

        public void disapprove ()
        {
            if (!loading)
            {
                mSwipeRefreshLayout.setRefreshing(true);

                loading = true;
                action = "disapprove";

                question.disapprove(user.getTokenID(), new DefAPI(this));
            }
        }

        public void remove ()
        {
            if (!loading)
            {
                mSwipeRefreshLayout.setRefreshing(true);

                loading = true;
                action = "remove";

                question.remove(user.getTokenID(), new DefAPI(this));
            }
        }

        public Context getContext ()
        {
            return activity;
        }

        /**
         * Called when the request finishes. A 200 reply updates the question locally: approved
         * becomes "1" or "0", or the question leaves dataSet. A 401 reply shows nothing. Any other
         * reply, or a failed connection, shows the can't-synchronize toast.
         */
        public void requestResults (boolean newConnection, Response<String> response, JSONObject errors, String erraCode)
        {
            loading = false;
            mSwipeRefreshLayout.setRefreshing(false);

            if (newConnection)
            {
                if (response.code() == 200)
                {
                    if (action.equals("approve"))
                    {
                        question.setApproved("1");

                        notifyDataSetChanged();
                    }
                    else if (action.equals("disapprove"))
                    {
                        question.setApproved("0");

                        notifyDataSetChanged();
                    }
                    else if (action.equals("remove"))
                    {
                        dataSet.remove(question);
                    }
                }
                else if (response.code() != 401)
                {
                    ToastHelper.make(R.string.toastCantSynchronize, activity);
                }
            }
            else
            {
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }

            // Refreshes the list on every outcome, which is what makes a removal visible, since
            // that branch does not refresh by itself.
            notifyDataSetChanged();
        }

        public void bitmapDelegate (Bitmap bm, int inSampleSize, int maxBytes) { }

        public DefAPI getAPI()
        {
            return null;
        }
    }
}
