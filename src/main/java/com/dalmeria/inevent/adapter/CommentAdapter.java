/*
 * Renders a list of Comment objects as rows in an adapter-backed list view, and lets the signed-in
 * user moderate or delete them from a popup menu. The constructor caches the inflater, the
 * GlobalContents instance and the authenticated user. getView reuses row views through a
 * ViewHolder kept in the view's tag, and it rebinds every field and listener on each call. Approve
 * and disapprove are posted on the default EventBus as CommentService.EditComment requests.
 * Removal is confirmed in a dialog and then handed to the CommentActionListener, and replace later
 * applies edited values to the matching comment in place.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.service.CommentService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class CommentAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter overwrites the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * The list read by getCount and getView; a null list reports zero rows.
     */
    public List<Comment> data;
    private CommentActionListener listener;
    /**
     * Captured once at construction, so the visibility checks in getView use the user who was
     * signed in when the adapter was built.
     */
    private Person user;
    private GlobalContents globalContents;

    public CommentAdapter(Activity activity, List<Comment> data, CommentActionListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        globalContents = GlobalContents.getGlobalContents(this.activity);
        user = globalContents.getAuthenticatedUser();
    }

    /**
     * Copies only the approved flag and the text onto the first comment with the same ID, leaving
     * other fields untouched; if nothing matches, the list is unchanged. The rows redraw only when
     * the caller notifies the adapter.
     */
    public void replace(Comment comment) {
        for (Comment comm : data) {
            if (comm.getCommentID() == comment.getCommentID()) {
                comm.setApproved(comment.getApproved());
                comm.setText(comment.getText());
                break;
            }
        }
    }

    public int getCount() {
        if (data == null) return 0;
        return data.size();
    }

    public View getItem(int position) {
        return null;
    }

    /**
     * The row position serves as the item ID, so IDs are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder boundHolder;
        if (convertView == null) {
            // The layout is inflated without a parent; the holder is attached to the view as its
            // tag at the end of getView.
            convertView = inflater.inflate(R.layout.adapter_comment, null);

            ViewHolder mViewHolder = new ViewHolder();
            mViewHolder.commentPersonName = (TextView) convertView.findViewById(R.id.commentMemberName);
            mViewHolder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
            mViewHolder.commentText = (TextView) convertView.findViewById(R.id.commentText);
            mViewHolder.personImage = (ImageView) convertView.findViewById(R.id.image);
            mViewHolder.buttonOptions = convertView.findViewById(R.id.buttonOptions);
            mViewHolder.waitingForApproval = (TextView) convertView.findViewById(R.id.waitingForApproval);

            boundHolder = mViewHolder;
        } else {
            // A recycled view already carries the holder that an earlier getView call stored with
            // setTag.
            boundHolder = (ViewHolder) convertView.getTag();
        }

        // Only the value "0" shows the waiting-for-approval notice; any other value hides it.
        if (data.get(position).getApproved().equals("0")) {
            boundHolder.waitingForApproval.setVisibility(View.VISIBLE);
        } else {
            boundHolder.waitingForApproval.setVisibility(View.GONE);
        }

        // Every listener below reads boundHolder.comment when it fires, not at creation, so
        // updating it here makes a recycled row act on its current comment.
        boundHolder.comment = data.get(position);

        boundHolder.commentText.setText(boundHolder.comment.getText());
        boundHolder.commentPersonName.setText(boundHolder.comment.getName());
        // Opens the author's profile only on ACTION_UP and consumes that event by returning true;
        // other touch actions pass through.
        boundHolder.commentPersonName.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", boundHolder.comment.getPersonID());
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        Calendar now = new GregorianCalendar();
        // getDate is in seconds, so it is multiplied by 1000L to give milliseconds, e.g. 90
        // becomes 90000, computed as a long.
        now.setTime(new Timestamp(boundHolder.comment.getDate() * 1000L));
        now.setTimeZone(TimeZone.getDefault());
        // Seconds are zeroed (milliseconds are not) before TimeHelper.fromNow turns the instant
        // into text relative to now.
        now.set(Calendar.SECOND, 0);

        boundHolder.commentTime.setText(TimeHelper.fromNow(now.getTime(), activity));

        // The options button appears only for admins or for the comment's author; the click
        // listener is set only in the visible branch.
        if (!user.isAdmin() && boundHolder.comment.getPersonID() != user.getPersonID()) {
            boundHolder.buttonOptions.setVisibility(View.GONE);
        } else {
            boundHolder.buttonOptions.setVisibility(View.VISIBLE);
            boundHolder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, boundHolder.buttonOptions);
                    // Admins get the staff menu with just one of approve/disapprove: a comment
                    // whose flag is "1" hides approve, and any other value hides disapprove.
                    if (user.isAdmin()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_staff, popup.getMenu());
                        if (!boundHolder.comment.getApproved().equals("1")) {
                            popup.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                        } else {
                            popup.getMenu().findItem(R.id.action_approve).setVisible(false);
                        }
                    } else if (boundHolder.comment.getPersonID() == user.getPersonID()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_self, popup.getMenu());
                    } else {
                        return;
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_approve:
                                    // The request carries the comment ID as a string, the field
                                    // name and the new value, and it uses the current
                                    // authenticated user. The row itself changes only when replace
                                    // or new data updates it.
                                    EventBus.getDefault().post(new CommentService.EditComment(
                                            globalContents.getAuthenticatedUser(),
                                            boundHolder.comment.getCommentID() + "", "approved", "1")
                                    );
                                    break;
                                case R.id.action_disapprove:
                                    EventBus.getDefault().post(new CommentService.EditComment(
                                            globalContents.getAuthenticatedUser(),
                                            boundHolder.comment.getCommentID() + "", "approved", "0")
                                    );
                                    break;
                                case R.id.action_remove:
                                    // The dialog uses the clicked view's context; only the Yes
                                    // button calls deleteComment, and Cancel just closes it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    builder.setTitle(R.string.deleteGenericTitle)
                                            .setMessage(R.string.deleteGenericMessage)
                                            .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    listener.deleteComment(boundHolder.comment);
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create()
                                            .show();
                                    break;
                            }
                            // Every menu item, including unknown IDs, is reported as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        globalContents.getImageLoader(boundHolder.comment.getImage(), boundHolder.personImage, boundHolder.comment.getName());
        // Only a non-empty image address opens the full-screen photo; otherwise the listener is
        // cleared so a recycled row can't open a previous comment's photo.
        if (!boundHolder.comment.getImage().equals("")) {
            boundHolder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    i.putExtra("photoUrl", boundHolder.comment.getImage());
                    i.putExtra("display", true);
                    activity.startActivity(i);
                }
            });
        } else {
            boundHolder.personImage.setOnClickListener(null);
        }

        // Set in both branches, so a freshly inflated view keeps its holder for later reuse.
        convertView.setTag(boundHolder);
        return convertView;
    }

    /**
     * Called only after the user confirms the remove dialog.
     */
    public interface CommentActionListener {
        void deleteComment(Comment comment);
    }

    public static class ViewHolder {
        public TextView commentPersonName;
        public TextView commentTime;
        public TextView commentText;
        public TextView waitingForApproval;
        public ImageView personImage;
        public View buttonOptions;
        public Comment comment;
    }
}
