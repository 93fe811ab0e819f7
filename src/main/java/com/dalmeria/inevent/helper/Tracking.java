/*
 * Collects tracking records in memory through a process-wide singleton and sends them in batches.
 * track appends a record; dispatch drains the whole list on a background thread into a JSON array
 * and posts it with the user's token as a TrackingService.DispatchTrackingEvent on the EventBus.
 * If building or posting throws, the drained records go back to the front of the list.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tracking
{
    private static Tracking tracking;
    private List<Data> dataList = null;
    /**
     * Empty until an authenticated user is found; getInstance retries the lookup on each call
     * while it stays empty, so a user who logs in later is picked up.
     */
    private String tokenID = "";
    public static final Object syncObj = new Object();

    public static class Data
    {
        public long date;
        public int eventID;
        public String target;
        public int targetID;

        public Data(int eventID, String target, int targetID, long date)
        {
            this.eventID = eventID;
            this.target = target;
            this.targetID = targetID;
            this.date = date;
        }
    }

    private Tracking(Context context)
    {
        // A synchronized list lets track add from any thread; iteration in dispatch still locks
        // the list itself, as Collections.synchronizedList requires.
        dataList = Collections.synchronizedList(new ArrayList<Data>());

        Person localPerson = GlobalContents.getGlobalContents(context).getAuthenticatedUser();

        if(localPerson != null)
            this.tokenID = localPerson.getTokenID();
    }

    public static Tracking getInstance(Context context)
    {
        if(tracking == null)
            tracking = new Tracking(context);

        if(tracking.tokenID.equals(""))
        {
            Person localPerson = GlobalContents.getGlobalContents(context).getAuthenticatedUser();

            if(localPerson != null)
                tracking.tokenID = localPerson.getTokenID();
        }

        return tracking;
    }

    public void dispatch()
    {
        new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                List<Data> sent = new ArrayList<>();

                try
                {
                    JSONArray dataJSON = new JSONArray();

                    // Holding the list lock while removing keeps a track call from landing between
                    // read and removal; each removed record is also kept in sent so it can be
                    // restored.
                    synchronized (dataList)
                    {
                    Iterator<Data> it = dataList.iterator();

                    while(it.hasNext())
                    {
                        JSONObject obj = new JSONObject();
                        Data data = it.next();
                        obj.put("eventID", String.valueOf(data.eventID));
                        obj.put("target", data.target);
                        obj.put("targetID", String.valueOf(data.targetID));
                        // Dates are stored in milliseconds and sent as whole seconds, e.g.
                        // 1500000000123 becomes "1500000000"; every value is sent as a string.
                        obj.put("date", String.valueOf(data.date / 1000));

                        dataJSON.put(obj);

                        synchronized (syncObj)
                        {
                            it.remove();
                            sent.add(data);
                        }
                    }
                    }

                    // An empty list posts nothing.
                    if(dataJSON.length() == 0)
                        return null;

                    EventBus.getDefault().post(new TrackingService.DispatchTrackingEvent(tokenID, dataJSON.toString()));
                }
                catch(Exception e)
                {
                    // Reinserts the drained records at index 0 in their original order, ahead of
                    // any added in the meantime.
                    dataList.addAll(0, sent);
                }

                return null;
            }
        }.execute();
    }

    public void track(Data data)
    {
        dataList.add(data);
    }
}
