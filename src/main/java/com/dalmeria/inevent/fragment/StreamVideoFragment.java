/*
 * Inflates a VideoView with media controls, then requests the current lecture's stream using the
 * signed-in user's token. The LoadStream delegate receives the reply, stores the first stream
 * record and starts playback, or shows a toast on failure.
 */
package com.dalmeria.inevent.fragment;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.StreamActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Stream;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Plays the stream of StreamActivity's lecture: it asks the server for the lecture's stream, saves
 * it, and plays its RTSP address, or its recording when there is none.
 */
public class StreamVideoFragment extends Fragment {

    private VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stream_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = (VideoView) view.findViewById(R.id.video);
        videoView.setMediaController(new MediaController(getActivity()));

        StreamActivity activity = (StreamActivity) getActivity();
        String tokenID = GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getTokenID();
        // Sent from onViewCreated so that videoView is already assigned when the delegate's reply
        // arrives and writes into it.
        activity.currentLecture.stream(tokenID, new DefAPI(new LoadStream()));
    }

    class LoadStream extends Delegate {
        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            // The reply can arrive after the fragment is detached, when getActivity() is null; the
            // database write and toasts need a context, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            // No connection or any status other than 200 counts as a network error.
            if (hasInternet && response.code() == 200) {
                try {
                    // Only the first element of the data array is used; an empty array makes
                    // getJSONObject(0) throw JSONException, which ends in the generic toast below.
                    Stream stream = new Stream(result.getJSONArray("data").getJSONObject(0));
                    stream.saveToBD(getActivity());

                    // An empty RTSP string falls back to the recording; for example, rtsp "" with
                    // a recording address plays the recording.
                    String address = stream.getRtsp().isEmpty() ? stream.getRecording() : stream.getRtsp();
                    videoView.setVideoURI(Uri.parse(address));
                    videoView.start();
                } catch (JSONException | NumberFormatException e) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, getActivity());
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        }

        @Override
        public Context getContext() {
            return getActivity();
        }
    }
}
