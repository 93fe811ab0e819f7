/*
 * Shows a kiosk feedback form whose fields come from a list of FeedbackHelperTotem.Data, which
 * FeedbackHelperTotem turns into views inside layoutContent and root. The list is taken from the
 * fragment's own field, saved state, the KioskActivity or a network load, in that order, and the
 * same field is later saved, rebuilt and cleared after submit. Helper callbacks drive the progress
 * dialog, the on-screen keyboard and the owner's OnFeedbackStatusChangedListener. onViewCreated
 * must find both containers and configure the helper before building or loading. Back steps go to
 * the helper first and fall back to the Registration screen.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.List;

public class PrinterFormFragment extends Fragment implements BackPressedListener {

    private List<FeedbackHelperTotem.Data> dataList = null;
    private FeedbackHelperTotem feedbackHelper;
    private ProgressDialog feedbackProgressDialog;
    private FrameLayout layoutContent, root;
    private OnFeedbackStatusChangedListener onFeedbackStatusChangedListener = null;
    private Person user;
    private Event event;

    /**
     * Drops the cached field list, so the next onViewCreated restores or loads it again instead of
     * rebuilding from this one.
     */
    public void reset() {
        dataList = null;
    }

    public PrinterFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared keyboard flag so the next screen does not assume the keyboard is still
        // open.
        KeyboardUtils.setShowing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // Hides any keyboard left open by the previous screen; onFeedbackNext opens it again only
        // for text-like fields.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feedback_form, container, false);
    }

    /**
     * Only the first call constructs the helper, so the listener captured then stays in use; calls
     * from onResume build a listener that is not passed on.
     */
    private void configureFeedbackHelper() {
        FeedbackHelperTotem.FeedbackListener listener = new FeedbackHelperTotem.FeedbackListener() {
            @Override
            public void onFeedbackBack() {
                onBackPressed();
            }

            @Override
            public void onFeedbackNext(FeedbackHelperTotem.TYPE fieldType) {
                ((KioskActivity) getActivity()).renewTiming();

                // CPF, PASSPORT and TEXT fields take typed input, so the keyboard is opened for
                // them; any other field type hides it. The isShowing check avoids asking to show
                // it again while it is already up.
                if (fieldType == FeedbackHelperTotem.TYPE.CPF || fieldType == FeedbackHelperTotem.TYPE.PASSPORT || fieldType == FeedbackHelperTotem.TYPE.TEXT) {
                    if (!KeyboardUtils.isShowing()) {
                        KeyboardUtils.showKeyboard(getActivity());
                    }
                } else {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }

            @Override
            public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> result) {
                // Keeps the loaded list so it can be saved in onSaveInstanceState and reused if
                // the view is recreated.
                dataList = result;
                feedbackHelper.buildFeedbackViews(result, R.layout.adapter_feedback_form, false, true, layoutContent, root);
            }

            @Override
            public void feedbackLoadError() {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                setProgress(false);
                // After a failed load there is no form to show, so the back path leaves it at
                // once.
                onBackPressed();
            }

            @Override
            public void feedbackViewsSuccess() {
                setProgress(false);
                onFeedbackStatusChangedListener.onFeedbackLoad();
            }

            @Override
            public void feedbackViewsNoFeedback() {
                setProgress(false);
                // With no feedback fields, the flow goes on as if an empty form had been
                // submitted.
                onFeedbackStatusChangedListener.onFeedbackSubmit(new JsonArray());
            }

            @Override
            public void onFeedbackSubmit(JsonArray data) {
                onFeedbackStatusChangedListener.onFeedbackSubmit(data);
                // The list may be the same object as KioskActivity.dataList, so blanking every
                // value here also resets the activity's copy for the next visitor.
                if (dataList != null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).value =  "";
                    }
                }
            }
        };

        if (feedbackHelper == null) {
            feedbackHelper = new FeedbackHelperTotem(listener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutContent = (FrameLayout) view.findViewById(R.id.layoutContent);
        root = (FrameLayout) view.findViewById(R.id.root);

        configureFeedbackHelper();

        // Saved state is read only when the field is still null, so a list kept across a view
        // rebuild wins over the Bundle.
        if (dataList == null && savedInstanceState != null) {
            try {
                // An unchecked cast; any exception leaves dataList null, and the code below falls
                // back to the activity's list or a network load.
                dataList = (List<FeedbackHelperTotem.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {}
        }
        if (getActivity() instanceof KioskActivity && dataList == null) {
            dataList = ((KioskActivity) getActivity()).dataList;
        }
        // A cached list is rebuilt straight away with no progress dialog; only the network load
        // shows one, and the load callbacks hide it.
        if (dataList != null) {
            feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback_form, false, true, layoutContent, root);
        } else {
            setProgress(true);
            feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form, user, event.getEventID());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configureFeedbackHelper();
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view goes so the dialog does not stay on the activity window.
        if (feedbackProgressDialog != null) {
            feedbackProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (dataList != null) {
                // The cast fails if the list type is not Serializable; the catch then skips
                // saving, and the list is loaded again on restore.
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception e) {}
    }

    private void setProgress(boolean progress) {
        // The dialog is built once on first use and then only shown or hidden. Cancelling it takes
        // the same path as the back key.
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onBackPressed();
                }
            });
        }
        if (progress) {
            feedbackProgressDialog.show();
        } else {
            feedbackProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onBackPressed() {
        // When the helper reports it did not take the back step, the kiosk moves to the
        // Registration screen with Form as the origin. Returning true always keeps the activity
        // from handling back itself.
        if (!feedbackHelper.back()) {
            ((KioskActivity) getActivity()).loadFragment(KioskActivity.Screen.Registration, KioskActivity.Screen.Form);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public OnFeedbackStatusChangedListener getOnFeedbackStatusChangedListener() {
        return onFeedbackStatusChangedListener;
    }

    public void setOnFeedbackStatusChangedListener(OnFeedbackStatusChangedListener onFeedbackStatusChangedListener) {
        this.onFeedbackStatusChangedListener = onFeedbackStatusChangedListener;
    }

    public interface OnFeedbackStatusChangedListener {
        /**
         * Called when data are loaded
         */
        void onFeedbackLoad();

        /**
         * Called when data are submitted
         */
        void onFeedbackSubmit(JsonArray data);
    }

}
