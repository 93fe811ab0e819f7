/*
 * Copies the form values of a LectureNewFragment into a Lecture, saves it locally, makes it the
 * current lecture and sends an edit request for five named fields, all from the constructor. The
 * same object is the network delegate, so requestResults receives each answer and decides which
 * toasts to show. It counts responses, keeps a sticky failure flag and gives one summary toast
 * once the count reaches five.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Response;

class EditLecture extends Delegate {
    /**
     * Set when a 406 response arrives; if that happens before the fifth response, the summary
     * toast is skipped.
     */
    private boolean alreadyShown = false;
    /**
     * Responses received so far; the summary fires when it reaches 5, the number of field names
     * sent.
     */
    private int counter = 0;
    /**
     * Once true it is never reset, so one bad response marks the whole edit as failed.
     */
    private boolean hadFailure = false;

    final LectureNewFragment fragment;

    public EditLecture(final LectureNewFragment fragment, Lecture toSave){
        super();
        
        this.fragment = fragment;
        
        toSave.setName(fragment.lectureName.getText().toString());
        toSave.setDescription(fragment.lectureDescription.getText().toString());

        // Calendar millis are divided by 1000 to give whole seconds, e.g. 90500 ms becomes "90";
        // integer division drops the fraction.
        toSave.setDateBegin(String.valueOf(fragment.dateBegin.getTimeInMillis()/1000));
        toSave.setDateEnd(String.valueOf(fragment.dateEnd.getTimeInMillis()/1000));
        toSave.setLocation(fragment.lecturePlace.getText().toString());

        // Names of the fields sent to edit; there are five, which matches the count requestResults
        // waits for.
        String[] names = new String[]{
            new String("name"),
            new String("description"),
            new String("dateBegin"),
            new String("dateEnd"),
            new String("location")
        };

        // The local save and setting the current lecture happen before the request, so both stand
        // even if the request fails.
        toSave.saveToBD(fragment.mainActivity);
        DefAPI api = new DefAPI(this);
        GlobalContents.getGlobalContents(fragment.mainActivity).setCurrentLecture(toSave);
        try {
            // Exceptions from edit are only printed, and the constructor still returns normally.
            toSave.edit(GlobalContents.getGlobalContents(fragment.mainActivity).getAuthenticatedUser().getTokenID(), names, api);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
    @Override
    public Context getContext() {
        return fragment.mainActivity;
    }

    @Override
    public DefAPI getAPI() {
        return null;
    }

    @Override
    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String name) {
        // The summary toast uses the fifth response's code, reports success only if no response
        // failed, and is skipped if a 406 came earlier. A 406 sets alreadyShown and shows the
        // wrong-date toast instead.
        counter++;
        if(!hasInternet || response.code() != 200) hadFailure = true;

        // Report only once, after the response for each of the five edited fields
        if(counter == 5 && !alreadyShown) {
            if (hasInternet) {
                switch (response.code()) {

                    // IF IS SUCCESS
                    case 200:
                        // Example: codes 200, 200, 500, 200, 200 give a fifth code of 200, but
                        // hadFailure is true, so the can't-synchronize toast shows.
                        ToastHelper.make(hadFailure ? R.string.toastCantSynchronize : R.string.toastLectureSynchronizedSuccessfully, fragment.mainActivity);
                        break;
                    // IF IS UNAUTHORIZED
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, fragment.mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        break;
                    // If any other response code
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
                        break;
                }
            }else{
                ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
            }
        }

        // Checked after the summary block, so a 406 as the fifth response gives both the
        // can't-synchronize toast and the wrong-date toast.
        if(hasInternet&&response.code()==406){
            alreadyShown = true;
            ToastHelper.make(R.string.toastCreatedButDateWrong, fragment.mainActivity);
        }
    }

    @Override
    public void bitmapDelegate(Bitmap bm, int position, int id) {

    }
}
