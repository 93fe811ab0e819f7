/*
 * Renders a list of Feed posts in a RecyclerView, choosing one of four layouts per item from its
 * type string and filling that layout to match the type. getItemViewType turns the item's type
 * string into a ViewType id, onCreateViewHolder turns that id back into a layout to inflate, and
 * onBindViewHolder parses the type string again to pick a build method. The build methods share
 * configureFeedControlsLayout for the like, comment and share controls and the approve button.
 * Each ViewHolder looks up its views once, tags the clickable ones, and sends taps to the
 * adapter's OnClickListener with the position stored at bind time.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.GifDataDownloader;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.felipecsl.gifimageview.library.GifImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {

    private GlobalContents globalContents;
    /**
     * Read once in the constructor; its admin flag decides whether unapproved posts show the
     * waiting marker and the approve button.
     */
    private Person user;
    private Tool tool;
    /**
     * Passed to FeedCommentActivity.formatLikedText when the likes summary is bound.
     */
    private ToolbarActivity activity;
    /*VARIAVEL QUE DEFINE O ESTADO DA APP E A AÇÃO REALIZADA
     * APÓS O CLIQUE EM UM ITEM DE UM FEED TIPO RECYCLEVIEW*/
    private OnClickListener onClickListener;

    /**
     * Each ViewHolder copies the listener when it is created, so call this before the RecyclerView
     * creates its holders; holders made earlier keep the old reference.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /*TRAZ OS DADOS DE GlobalContents, USER INFO E TOOL INFO*/
    public FeedAdapter(ToolbarActivity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.tool = GlobalContents.getTool(activity);
        // The user is read from globalContents, so that field must be assigned first.
        this.user = this.globalContents.getAuthenticatedUser();
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType is the id returned by getItemViewType, and parseId maps it back to the enum.
        // The four social networks share one layout. FEED, UNDEFINED (id -1) and any id that
        // matches no constant all fall to adapter_feed.
        switch (ViewType.parseId(viewType)) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
            case CHATTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_social, parent, false);
                break;
            case PHOTO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_photo, parent, false);
                break;
            case MATERIAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_materials, parent, false);
                break;
            case FEED:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false);
                break;
        }
        // The holder keeps the listener that is set at this moment.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        Feed dataObj = dataList.get(position);
        // A null type is treated as "", which matches no constant's type, so parseType returns
        // UNDEFINED with id -1 and the row gets the default feed layout.
        String type = dataObj.getType() == null ? "" : dataObj.getType();
        return ViewType.parseType(type).id;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Feed dataObj = dataList.get(position);
        // Recycled holders are rebound to new positions, so pos is overwritten on each bind; click
        // callbacks report the position of the latest bind.
        holder.pos = position;
        String type = dataObj.getType() == null ? "" : dataObj.getType();
        // Uses the same string-to-enum mapping as getItemViewType, so the build method always
        // matches the layout that was inflated for this type. UNDEFINED is built like FEED.
        switch (ViewType.parseType(type)) {
            case FACEBOOK:
                buildFacebookContent(dataObj, holder);
                break;
            case TWITTER:
                buildTwitterContent(dataObj, holder);
                break;
            case INSTAGRAM:
                buildInstagramContent(dataObj, holder);
                break;
            case CHATTER:
                buildChatterContent(dataObj, holder);
                break;
            case PHOTO:
                buildPhotoContent(dataObj, holder);
                break;
            case MATERIAL:
                buildMaterialContent(dataObj, holder);
                break;
            case FEED:
            default:
                buildFeedContent(dataObj, holder);
                break;
        }
        // findViewById returns null when the id is missing from the inflated layout, so views used
        // by only some layouts are null-checked.
        if (holder.buttonFeedOptions != null) {
            holder.buttonFeedOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the generic post layout in this order: author header, optional title, relative date,
     * text, at most one of picture, gif or video, an optional external link card, then the shared
     * controls. Each view that can change is set both ways, because recycled holders would
     * otherwise keep the state of the previous item.
     */
    private void buildFeedContent(final Feed dataObj, final ViewHolder holder) {
        //CHAMA A FUNCAO PARA ESCONDER OBJETOS DO LAYOUT
        holder.layoutViaSocialMedia.setVisibility(View.GONE);

        //CHAMA A FUNCAO PARA MOSTRAR OBJETOS DO LAYOUT
        holder.layoutPersonalInformation.setVisibility(View.VISIBLE);
        holder.layoutContent.setVisibility(View.VISIBLE);
        holder.personImage.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(dataObj.getImage(), holder.personImage, dataObj.getName());

        holder.personName.setText(dataObj.getName());
        holder.personHeadline.setText(dataObj.getHeadline());

        //VERIFICA SE O USUARIO ESTA ADMINISTRADOR
        if (!dataObj.isApproved() && user.isAdmin())
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        else
            holder.waitingForApproval.setVisibility(View.GONE);

        // The headline text is set and then hidden, so it never shows in this layout.
        holder.personHeadline.setVisibility(View.GONE);


        // An empty title hides the title view, so no blank line is left.
        if (dataObj.getTitle().equals("")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(dataObj.getTitle());
        }

        holder.date.setText(buildDate(dataObj, holder.getContext()));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(dataObj.getText());

        // Media choice: with no picture, the video frame and placeholder show only when a video
        // URL exists. A picture ending in ".gif" shows only the animated view and hides every
        // video view. Any other picture is shown as a static image, and the video frame may appear
        // over it while the placeholder stays hidden. For example, picture "a.gif" with a
        // non-empty video shows only the gif.
        if (dataObj.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);
            holder.gif.setVisibility(View.GONE);
            if (!dataObj.getVideo().equals("")) {
                holder.videoFrame.setVisibility(View.VISIBLE);
                holder.videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                holder.videoFrame.setVisibility(View.GONE);
                holder.videoPlaceholder.setVisibility(View.GONE);
            }
        } else if (dataObj.getPicture().endsWith(".gif")) {
            holder.videoPlaceholder.setVisibility(View.GONE);
            holder.videoFrame.setVisibility(View.GONE);
            holder.picture.setVisibility(View.GONE);
            holder.gif.setVisibility(View.VISIBLE);
            loadGif(holder.gif, dataObj.getPicture());
        } else {
            holder.picture.setVisibility(View.VISIBLE);
            holder.gif.setVisibility(View.GONE);
            holder.videoPlaceholder.setVisibility(View.GONE);
            globalContents.getImageLoader(dataObj.getPicture(), holder.picture, R.drawable.event_cover);

            if (!dataObj.getVideo().equals("")) {
                holder.videoFrame.setVisibility(View.VISIBLE);
            } else {
                holder.videoFrame.setVisibility(View.GONE);
            }
        }

        // The link card shows only when an external URL exists; its title and picture are bound
        // only in that case.
        if (dataObj.getExternalUrl().equals("")) {
            holder.externalLayout.setVisibility(View.GONE);
        } else {
            holder.externalLayout.setVisibility(View.VISIBLE);
            holder.externalTitle.setText(dataObj.getExternalTitle());
            holder.externalUrl.setText(dataObj.getExternalUrl());
            globalContents.getImageLoader(dataObj.getExternalPicture(), holder.externalPicture);
        }

        configureFeedControlsLayout(dataObj, holder);
    }

    /**
     * Tags the view with the URL before the download starts. When the bytes arrive, they are
     * applied only if the tag still equals this URL. A view rebound to a different gif therefore
     * ignores the older download's result.
     */
    private void loadGif(final GifImageView gif, final String url) {
        gif.setTag(R.id.gif, url);
        GifDataDownloader gifDataDownloader = new GifDataDownloader() {
            @Override
            protected void onPostExecute(final byte[] bytes) {
                // A null tag fails equals as well, so the result is dropped.
                if (!url.equals(gif.getTag(R.id.gif))) {
                    return;
                }
                gif.setBytes(bytes);
                gif.startAnimation();
            }
        };
        // The download runs through execute, and its bytes reach onPostExecute above.
        gifDataDownloader.execute(url);
    }

    private void buildMaterialContent(final Feed dataObj, ViewHolder holder) {
        // Strips the extension by length, so the name must end with the extension. For example,
        // "slides.pptx" (11 chars) with extension ".pptx" (5 chars) gives substring(0, 6) =
        // "slides". An extension longer than the name makes substring throw.
        String file = dataObj.getName().substring(0, dataObj.getName().length() - dataObj.getExtension().length());
        holder.materialName.setText(file);
        holder.materialExt.setText(dataObj.getExtension().toUpperCase());
        holder.materialDate.setText(buildDate(dataObj, holder.getContext()));

        // Must run before the three lines below. It may hide layoutAction or set the approve
        // label, and those lines then override it with a visible download button.
        configureFeedControlsLayout(dataObj, holder);

        holder.buttonAction.setText(R.string.buttonDownloadFile);
        holder.buttonAction.setVisibility(View.VISIBLE);
        holder.layoutAction.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the controls shared by every type except PHOTO. Share is hidden when the tool blocks
     * sharing. Like, comment and their counts are hidden when the post has no event id. The
     * approve button shows only for an unapproved post seen by an admin. Callers that set
     * layoutAction themselves must do so after this call.
     */
    private void configureFeedControlsLayout(Feed dataObj, ViewHolder holder) {
        holder.controlsLayout.setVisibility(View.VISIBLE);

        // The sharing flag is read from a fresh GlobalContents.getTool call on the holder's
        // context on each bind.
        if (GlobalContents.getTool(holder.getContext()).isBlockSharing()) {
            holder.share.setVisibility(View.GONE);
            if(holder.txtShareCount != null)
                holder.txtShareCount.setVisibility(View.GONE);
        } else {
            holder.share.setVisibility(View.VISIBLE);
            if(holder.txtShareCount != null)
                holder.txtShareCount.setText(String.valueOf(dataObj.getShares()));
        }

        // An event id of 0 hides every like and comment control; any other id shows them with
        // their counts.
        if (dataObj.getEventID() == 0) {
            holder.like.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.txtLikeCount.setVisibility(View.GONE);
            holder.txtCommentCount.setVisibility(View.GONE);
        } else {
            holder.like.setVisibility(View.VISIBLE);
            holder.comment.setVisibility(View.VISIBLE);
            holder.txtLikeCount.setVisibility(View.VISIBLE);
            holder.txtCommentCount.setVisibility(View.VISIBLE);

            // The like control's text switches between the two md_favorite strings by liked state,
            // so it must be reset on every bind.
            if (dataObj.isLiked()) {
                holder.like.setText(R.string.md_favorite);
            } else {
                holder.like.setText(R.string.md_favorite_outline);
            }

            if(holder.txtLikeCount != null)
                holder.txtLikeCount.setText(String.valueOf(dataObj.getLikes()));
            if(holder.txtCommentCount != null)
                holder.txtCommentCount.setText(String.valueOf(dataObj.getComments()));
        }

        FeedCommentActivity.formatLikedText(activity, holder.likesLayout, holder.txtLikesText, dataObj);

        // Uses the same condition as the waitingForApproval marker in buildFeedContent.
        if (!dataObj.isApproved() && user.isAdmin()) {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.buttonAction.setText(R.string.buttonApprove);
        } else {
            holder.layoutAction.setVisibility(View.GONE);
        }
    }

    /**
     * Photo rows only load the item's url into the picture; no text, date or controls are bound.
     */
    private void buildPhotoContent(final Feed dataObj, ViewHolder holder) {
        globalContents.getImageLoader(dataObj.getUrl(), holder.picture);
    }

    private void buildTwitterContent(final Feed dataObj, ViewHolder holder) {
        // Only Twitter usernames get an "@" prefix; the other networks show the username as is.
        holder.personName.setText("@" + dataObj.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
        holder.feedSocialMediaName.setText(R.string.on_twitter);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.md_material_blue_600));

        // The shared setup hides layoutAction, and configureFeedControlsLayout, called next, can
        // show it again as the approve button for an admin.
        buildSocialContent(dataObj, holder);
        configureFeedControlsLayout(dataObj, holder);
    }

    private void buildFacebookContent(final Feed dataObj, ViewHolder holder) {
        holder.personName.setText(dataObj.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
        holder.feedSocialMediaName.setText(R.string.on_facebook);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(dataObj, holder);
        configureFeedControlsLayout(dataObj, holder);
    }

    private void buildInstagramContent(final Feed dataObj, ViewHolder holder) {
        holder.personName.setText(dataObj.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.ic_insta);
        holder.feedSocialMediaName.setText(R.string.on_instagram);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(dataObj, holder);
        configureFeedControlsLayout(dataObj, holder);

        // The Instagram picture is shown and loaded after the shared setup, which hides the
        // picture view.
        holder.picture.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(dataObj.getPicture(), holder.picture);
    }

    private void buildChatterContent(final Feed dataObj, ViewHolder holder) {
        holder.personName.setText(dataObj.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.salesforce_chatter);
        // Unlike the other networks, the label is the item's own extra name instead of a fixed
        // string resource.
        holder.feedSocialMediaName.setText(dataObj.getExtraName());
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(dataObj, holder);
        configureFeedControlsLayout(dataObj, holder);
    }

    /**
     * Shared part of the four social builders. It hides the title, the picture and the action
     * layout, sets the date and text, and loads the network author's image. Builders that show a
     * picture, such as Instagram, must do so after this call.
     */
    private void buildSocialContent(final Feed dataObj, ViewHolder holder) {
        holder.title.setVisibility(View.GONE);
        holder.date.setText(buildDate(dataObj, holder.getContext()));
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(dataObj.getText());
        holder.layoutAction.setVisibility(View.GONE);
        holder.picture.setVisibility(View.GONE);

        handleSocialMediaPersonImage(dataObj, holder);
    }

    private void handleSocialMediaPersonImage(Feed dataObj, ViewHolder holder) {
        holder.personImage.setVisibility(View.VISIBLE);
        // Social rows take the author image from the extra image, not from the image field used by
        // buildFeedContent.
        globalContents.getImageLoader(dataObj.getExtraImage(), holder.personImage);
    }

    /**
     * Returns the first non-empty of photo, image and extra image, or "" when all three are empty.
     * For example, photo "" and image "a.png" gives "a.png" whatever the extra image holds.
     */
    public static String handlePersonImage(Feed dataObj){
        if (!dataObj.getPhoto().equals("")) {
            return dataObj.getPhoto();
        } else if (!dataObj.getImage().equals("")) {
            return dataObj.getImage();
        } else if (!dataObj.getExtraImage().equals("")) {
            return dataObj.getExtraImage();
        } else {
            return "";
        }
    }

    /**
     * Turns the item's date, read as epoch seconds, into the time elapsed until now, formatted in
     * its largest whole unit (days, else hours, else minutes).
     */
    private String buildDate(Feed dataObj, Context context) {
        String resultDate = "";

        // A non-numeric or null date makes parseLong throw; the catch swallows the exception and
        // "" is returned.
        try {
            Calendar calendarFromObj = new GregorianCalendar();
            calendarFromObj.setTimeInMillis(Long.parseLong(dataObj.getDate()) * 1000);
            // Setting UTC does not change getTimeInMillis, so the difference below does not depend
            // on the device's time zone.
            calendarFromObj.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendarNow = new GregorianCalendar();
            calendarNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            //Calculate distance between dates
            long secondsDiff = (calendarNow.getTimeInMillis() - calendarFromObj.getTimeInMillis()) / 1000;
            // Each unit is first a total count; the subtractions below turn minutes and hours into
            // remainders.
            long minutes = secondsDiff / 60;
            long hours = secondsDiff / 3600;
            long days = secondsDiff / 86400;

            minutes = minutes - (hours * 60);
            hours = hours - (days * 24);
            // Rounds 59 leftover minutes up to the next hour. For example, 7170 s gives 119
            // minutes and 1 hour; the remainder is 59 minutes, which becomes 0 minutes and 2
            // hours, shown as two hours.
            if (minutes + 1 == 60) {
                minutes = 0;
                hours = hours + 1;
            }
            // Rounds 23 leftover hours up to a day. For example, 83400 s (23 h 10 min) gives 23
            // hours and 0 days, which becomes 1 day. The minute rollover above can push hours to
            // 24, and this check also catches that case.
            if (hours + 1 >= 24) {
                hours = 0;
                days = days + 1;
            }

            // Exactly 1 uses the singular string and every other count the plural. A timestamp
            // more than a minute in the future makes minutes negative and leaves "". Up to 59
            // seconds ahead still shows zero minutes, because integer division rounds toward zero.
            if (days > 0)
                resultDate = String.format((days == 1) ? context.getResources().getString(R.string.formatted_day) : context.getResources().getString(R.string.formatted_days), days);
            else if (hours > 0)
                resultDate = String.format((hours == 1) ? context.getResources().getString(R.string.formatted_hour) : context.getResources().getString(R.string.formatted_hours), hours);
            else if (minutes >= 0)
                resultDate = String.format((minutes == 1) ? context.getResources().getString(R.string.formatted_minute) : context.getResources().getString(R.string.formatted_minutes), minutes);
        } catch (Exception e) {
        }

        return resultDate;
    }

    /**
     * Removes by equals from the backing list only; no RecyclerView notify call is made here, so
     * the caller has to make it.
     */
    public void remove(Feed feed) {
        dataList.remove(feed);
    }

    /**
     * Looks up every view id used across the four layouts; a field stays null when the inflated
     * layout lacks that id. Taps arrive in two ways: click listeners on tagged views, dispatched
     * by tag in onClick, and touch listeners on like, likes layout, comment and share that fire on
     * ACTION_UP.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Tags that identify the tapped view; onClick compares them with equals against the view's
         * tag.
         */
        private final String CLICK_PERSON = "clickPerson";
        private final String CLICK_PERSON_PICTURE = "clickPersonPicture";
        private final String CLICK_FEED_OPTIONS = "clickFeedOptions";
        private final String CLICK_PICTURE = "clickPicture";
        private final String CLICK_EXTERNAL_LAYOUT = "clickExternalLayout";
        private final String CLICK_BUTTON_ACTION = "clickButtonAction";
        private final String CLICK_LIKE = "clickLike";
        private final String CLICK_SHARE = "clickShare";
        private final String CLICK_LAYOUT_VIA_SOCIAL_MEDIA = "clickLayoutViaSocialMedia";
        private final String CLICK_COMMENTS = "clickComments";
        private final String CLICK_REPORT = "clickReport";
        private final String CLICK_LIKED_TEXT = "clickReport";

        /**
         * Position of the latest bind, set by onBindViewHolder and passed to every callback.
         */
        public int pos = 0;

        private View rootView;
        private OnClickListener<ViewHolder> onClickListener;

        public ImageView personImage;
        public TextView personName;
        public TextView personHeadline;
        public TextView title;
        public TextView text;
        public TextView date;
        public ImageView picture;
        public GifImageView gif;
        public View videoPlaceholder;
        public TextView videoFrame;
        public View externalLayout;
        public ImageView externalPicture;
        public TextView externalTitle;
        public TextView externalUrl;
        public View controlsLayout;
        public TextView like;
        public TextView comment;
        public TextView share;
        public View layoutAction;
        public Button buttonAction;
        public View layoutPersonalInformation;
        public View layoutContent;
        public View layoutViaSocialMedia;
        public TextView feedSocialMediaName;
        public ImageView feedSocialMediaLogo;
        public View buttonFeedOptions;
        public TextView waitingForApproval;
        public View layoutMaterial;
        public TextView materialExt;
        public TextView materialName;
        public TextView materialDate;
        public TextView txtLikeCount;
        public TextView txtCommentCount;
        public TextView txtShareCount;
        public TextView txtLikesText;
        public View likesLayout;

        public ViewHolder(View view, final OnClickListener<ViewHolder> onClickListener) {
            super(view);

            // The root view gets no tag here, so unless its layout sets one, its taps reach
            // onItemClick.
            view.setOnClickListener(this);

            this.rootView = view;
            this.onClickListener = onClickListener;

            this.personImage = (ImageView) view.findViewById(R.id.image);
            this.personName = (TextView) view.findViewById(R.id.name);
            this.personHeadline = (TextView) view.findViewById(R.id.headline);
            this.title = (TextView) view.findViewById(R.id.title);
            this.text = (TextView) view.findViewById(R.id.text);
            this.date = (TextView) view.findViewById(R.id.date);
            this.picture = (ImageView) view.findViewById(R.id.picture);
            this.gif = (GifImageView) view.findViewById(R.id.gif);
            this.videoPlaceholder = view.findViewById(R.id.videoPlaceholder);
            this.videoFrame = (TextView) view.findViewById(R.id.videoFrame);
            this.externalLayout = view.findViewById(R.id.externalLayout);
            this.externalPicture = (ImageView) view.findViewById(R.id.externalPicture);
            this.externalTitle = (TextView) view.findViewById(R.id.externalTitle);
            this.externalUrl = (TextView) view.findViewById(R.id.externalUrl);
            this.controlsLayout = view.findViewById(R.id.controlsLayout);
            this.like = (TextView) view.findViewById(R.id.like);
            this.comment = (TextView) view.findViewById(R.id.comment);
            this.share = (TextView) view.findViewById(R.id.share);
            this.layoutAction = view.findViewById(R.id.layoutAction);
            this.buttonAction = (Button) view.findViewById(R.id.buttonAction);
            this.layoutPersonalInformation = view.findViewById(R.id.layoutPersonalInformation);
            this.layoutContent = view.findViewById(R.id.layoutContent);
            this.layoutViaSocialMedia = view.findViewById(R.id.layoutViaSocialMedia);
            this.feedSocialMediaName = (TextView) view.findViewById(R.id.feedSocialMediaName);
            this.feedSocialMediaLogo = (ImageView) view.findViewById(R.id.feedSocialMediaLogo);
            this.buttonFeedOptions = view.findViewById(R.id.buttonFeedOptions);
            this.waitingForApproval = (TextView) view.findViewById(R.id.waitingForApproval);
            this.layoutMaterial = view.findViewById(R.id.layoutMaterial);
            this.materialExt = (TextView) view.findViewById(R.id.materialExt);
            this.materialName = (TextView) view.findViewById(R.id.materialName);
            this.materialDate = (TextView) view.findViewById(R.id.materialDate);
            this.txtLikeCount = (TextView) view.findViewById(R.id.txtLikeCount);
            this.txtCommentCount = (TextView) view.findViewById(R.id.txtCommentCount);
            this.txtShareCount = (TextView) view.findViewById(R.id.txtShareCount);
            this.txtLikesText = (TextView) view.findViewById(R.id.txtLikesText);
            this.likesLayout = view.findViewById(R.id.likesLayout);

            //MARCA AS REGRAS DE CADA COMPONENTE DO LAYOUT
            if (this.personName != null) {
                this.personName.setTag(CLICK_PERSON);
                this.personName.setOnClickListener(this);
            }
            if (this.personImage != null) {
                this.personImage.setTag(CLICK_PERSON_PICTURE);
                this.personImage.setOnClickListener(this);
            }
            if (this.buttonFeedOptions != null) {
                this.buttonFeedOptions.setTag(CLICK_FEED_OPTIONS);
                this.buttonFeedOptions.setOnClickListener(this);
            }
            // Tapping the post text reports onCommentsClick, the same callback as the comment
            // control.
            if (this.text != null) {
                this.text.setTag(CLICK_COMMENTS);
                this.text.setOnClickListener(this);
            }
            if (this.picture != null) {
                this.picture.setTag(CLICK_PICTURE);
                this.picture.setOnClickListener(this);
            }
            // The gif shares the picture's tag, so both report onPictureClick.
            if (this.gif != null) {
                this.gif.setTag(CLICK_PICTURE);
                this.gif.setOnClickListener(this);
            }
            if (this.externalLayout != null) {
                this.externalLayout.setTag(CLICK_EXTERNAL_LAYOUT);
                this.externalLayout.setOnClickListener(this);
            }
            if (this.buttonAction != null) {
                this.buttonAction.setTag(CLICK_BUTTON_ACTION);
                this.buttonAction.setOnClickListener(this);
            }
            if (this.like != null) {
                // Only ACTION_UP fires the callback and is consumed. Other actions return false,
                // so the view's own touch handling receives them.
                this.like.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null) {
                                onClickListener.onLikeClick(view, ViewHolder.this, pos);
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }
            if (this.likesLayout != null) {
                this.likesLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null) {
                                onClickListener.onLikedTextClick(view, ViewHolder.this, pos);
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }
            if (this.comment != null) {
                this.comment.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null) {
                                onClickListener.onCommentsClick(view, ViewHolder.this, pos);
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }
            if (this.share != null) {
                this.share.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (onClickListener != null) {
                                onClickListener.onShareClick(view, ViewHolder.this, pos);
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }
            if (this.layoutViaSocialMedia != null) {
                this.layoutViaSocialMedia.setTag(CLICK_LAYOUT_VIA_SOCIAL_MEDIA);
                this.layoutViaSocialMedia.setOnClickListener(this);
            }
        }

        /**
         * Used by the adapter's builders for resources, date strings and the tool lookup.
         */
        public Context getContext() {
            return rootView.getContext();
        }

        @Override
        public void onClick(View view) {
            // A tagged view with a tag matching none of the constants triggers no callback. Any
            // untagged view goes to onItemClick.
            if (onClickListener != null && view.getTag() != null) {
                if (view.getTag().equals(CLICK_PERSON)) {
                    onClickListener.onPersonClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_PERSON_PICTURE)) {
                    onClickListener.onPersonPictureClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_FEED_OPTIONS)) {
                    onClickListener.onFeedOptionsClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_PICTURE)) {
                    onClickListener.onPictureClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_COMMENTS)) {
                    onClickListener.onCommentsClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_REPORT)) {
                    onClickListener.onReportClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_EXTERNAL_LAYOUT)) {
                    onClickListener.onExternalLayoutClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_BUTTON_ACTION)) {
                    onClickListener.onButtonActionClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_LAYOUT_VIA_SOCIAL_MEDIA)) {
                    onClickListener.onLayoutViaSocialMediaClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_REPORT)) {
                    onClickListener.onLikedTextClick(view, this, pos);
                }
            } else if (onClickListener != null) {
                onClickListener.onItemClick(view, this, pos);
            }
        }
    }

    /**
     * id is the RecyclerView view-type value, and type is the Feed type string. For example, "tw"
     * maps to TWITTER with id 4, and an unknown string maps to UNDEFINED with id -1.
     */
    public enum ViewType {

        UNDEFINED(-1, "undefined"), FEED(1, "feed"), MATERIAL(2, "material"), PHOTO(3, "photo"),
        TWITTER(4, "tw"), FACEBOOK(5, "fb"), INSTAGRAM(6, "is"), CHATTER(7, "ch");

        public int id;
        public String type;

        ViewType(int id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Linear scan over the constants. A null argument matches nothing, because equals(null) is
         * false, and so gives UNDEFINED.
         */
        public static ViewType parseType(String type) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.type.equals(type))
                    return viewType;
            }
            return UNDEFINED;
        }

        /**
         * Reverse of parseType, used in onCreateViewHolder; an unknown id also gives UNDEFINED.
         */
        public static ViewType parseId(int id) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.id == id)
                    return viewType;
            }
            return UNDEFINED;
        }
    }

    /**
     * Each callback receives the tapped view, its holder and the position from that holder's
     * latest bind.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> {

        public void onItemClick(View view, T holder, int pos);

        public void onPersonClick(View view, T holder, int pos);

        public void onPersonPictureClick(View view, T holder, int pos);

        public void onFeedOptionsClick(View view, T holder, int pos);

        public void onPictureClick(View view, T holder, int pos);

        public void onLikeClick(View view, T holder, int pos);

        public void onCommentsClick(View view, T holder, int pos);

        public void onReportClick(View view, T holder, int pos);

        public void onExternalLayoutClick(View view, T holder, int pos);

        public void onButtonActionClick(View view, T holder, int pos);

        public void onLayoutViaSocialMediaClick(View view, T holder, int pos);

        public void onLikedTextClick(View view, T holder, int pos);

        public void onShareClick(View view, T holder, int pos);
    }
}
