/*
 * Renders audience questions as ListView rows with the author's picture, name and headline, a
 * relative time, the question text, a vote count and a vote heart, and wires the row's actions.
 * The constructor reads the authenticated user from GlobalContents once. getView compares each
 * question's author id with that user to decide whether voting and the options menu are offered:
 * admins get approve, disapprove and remove, and authors get their own menu. Vote taps go to the
 * UpDownVoteClick callback, menu actions hand the question to Edit, and row ids come from question
 * ids.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuestionerAdapter extends QuestionerBaseAdapter {

    /**
     * Caches the row's views and its bound question. It is stored as the row's tag so recycled
     * rows skip the findViewById lookups.
     */
    public static class ViewHolder{

        public Question object;

        public TextView personName, personHeadline, questionTime, personQuestion, votes, voteUp;

        public ImageView personImage;

        public View waitingForApproval, likeLayout, buttonOptions;

    }

    private UpDownVoteClick upDownVoteClick;

    public QuestionerAdapter(Activity activity, SwipeRefreshLayout mSwipeRefreshLayout, UpDownVoteClick upDownVoteClick){
        super();
        this.activity = activity;
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        this.upDownVoteClick = upDownVoteClick;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        // Captured once, so a change of login after construction is not seen by this adapter.
        this.user = globalContents.getAuthenticatedUser();
    }

    @Override
    public long getItemId(int i){
        // Returns the question id, so the list identifies rows by question rather than by
        // position.
        return dataSet.get(i).getQuestionID();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder holder;

        if (v == null) {
            v = activity.getLayoutInflater().inflate(R.layout.adapter_questioner, parent, false);

            holder = new ViewHolder();

            holder.personQuestion = (TextView)v.findViewById(R.id.personQuestion);
            holder.questionTime = (TextView)v.findViewById(R.id.questionTime);
            holder.personImage = (ImageView)v.findViewById(R.id.image);
            holder.personName = (TextView)v.findViewById(R.id.name);
            holder.personHeadline = (TextView)v.findViewById(R.id.headline);
            holder.votes = (TextView)v.findViewById(R.id.votes);
            holder.voteUp = (TextView)v.findViewById(R.id.voteUp);
            holder.waitingForApproval = v.findViewById(R.id.waitingForApproval);
            holder.likeLayout = v.findViewById(R.id.likeLayout);
            holder.buttonOptions = v.findViewById(R.id.buttonOptions);

        }
        else{
            // A recycled row carries its holder as its tag, which is set near the end of every
            // bind.
            holder = (ViewHolder) v.getTag();
        }

        final Question question = dataSet.get(position);
        Calendar questionDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Question dates are Unix seconds. Multiplying by 1000L keeps the product in long, since
        // 1,700,000,000 seconds times 1000 would overflow an int. Seconds are then zeroed, and the
        // result is shown relative to now in the time field.
        questionDate.setTime(new Timestamp(question.getDate() * 1000L));
        questionDate.set(Calendar.SECOND, 0);

        globalContents.getImageLoader(question.getImage(), holder.personImage, question.getImage());

        // Only questions with a non-empty image URL open the full-screen photo. Otherwise the
        // listener is cleared, since a recycled row could still hold one from an earlier question.
        if (!question.getImage().equals("")) {
            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", question.getImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                }
            });
        }
        else {
            holder.personImage.setOnClickListener(null);
        }

        holder.personName.setText(question.getName());

        // Opens the author's profile on finger-up and consumes that event; other touch actions
        // return false and pass on. The author id arrives as a string and is parsed here.
        holder.personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", Integer.parseInt(question.getPersonID()));
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        // A headline that is just "@" after trimming is treated as empty and hidden.
        if (question.getHeadline().trim().equals("@")){
            holder.personHeadline.setVisibility(View.GONE);
        }
        else {
            holder.personHeadline.setVisibility(View.VISIBLE);
            holder.personHeadline.setText(question.getHeadline());
        }

        holder.questionTime.setText(TimeHelper.fromNow(questionDate.getTime(), activity));

        holder.personQuestion.setText(question.getText());

        holder.votes.setText(String.format(activity.getString(R.string.votes), question.getVotes()));

        holder.object = question;

        // Approval is a string flag; any value but "1" shows the waiting-for-approval marker.
        if (question.getApproved().equals("1")){
            holder.waitingForApproval.setVisibility(View.GONE);
        }
        else{
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        }

        v.setTag(holder);

        // The like area is hidden when the question belongs to the signed-in user.
        if (Integer.parseInt(question.getPersonID()) == user.getPersonID()) {
            holder.likeLayout.setVisibility(View.GONE);
        }
        else{
            holder.likeLayout.setVisibility(View.VISIBLE);
        }

        // The options button appears for admins and for the question's author, and is hidden for
        // everyone else.
        if (user.isAdmin() || Integer.parseInt(question.getPersonID()) == user.getPersonID()) {

            holder.buttonOptions.setVisibility(View.VISIBLE);

            final ViewHolder buttonHolder = holder;

            holder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, buttonHolder.buttonOptions);

                    // The admin check comes first, so an admin who also wrote the question gets
                    // the staff menu. That menu shows either approve or disapprove, depending on
                    // the current approval flag.
                    if (user.isAdmin()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_staff, popup.getMenu());

                        if (question.getApproved().equals("1")) {
                            popup.getMenu().findItem(R.id.action_approve).setVisible(false);
                        } else {
                            popup.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                        }
                    } else if (Integer.parseInt(question.getPersonID()) == user.getPersonID()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_self, popup.getMenu());
                    } else {
                        return;
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_remove:

                                    // Removal asks for confirmation first; approve and disapprove
                                    // act at once.
                                    new AlertDialog.Builder(v.getContext())
                                            .setTitle(R.string.deleteGenericTitle)
                                            .setMessage(R.string.deleteGenericMessage)
                                            .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    new Edit(question).remove();
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null).create().show();

                                    break;
                                case R.id.action_approve:
                                    new Edit(question).approve();
                                    break;
                                case R.id.action_disapprove:
                                    new Edit(question).disapprove();
                                    break;
                            }
                            // Returning true marks every item click as handled, including ids not
                            // listed in the switch.
                            return true;
                        }
                    });

                    popup.show();

                }
            });

        }else{
            holder.buttonOptions.setVisibility(View.GONE);
        }

        // Shows a filled heart when the signed-in user has upvoted and an outline otherwise.
        if (question.getUpvoted().equals("1")) {
            holder.voteUp.setText(R.string.md_favorite);
        }
        else{
            holder.voteUp.setText(R.string.md_favorite_outline);
            holder.voteUp.setTag(question);
        }

        // Set on every bind so the callback gets the question currently in this row. The callback
        // decides what a tap means, since it receives the question whatever its upvoted state.
        holder.voteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upDownVoteClick.onClick(question);
            }
        });

        return v;

    }

    public interface UpDownVoteClick{
        void onClick(Question question);
    }

}
