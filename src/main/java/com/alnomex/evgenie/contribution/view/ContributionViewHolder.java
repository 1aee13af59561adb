/*
 * Caches the child views of one contribution card so that binding code reaches them without
 * repeated lookups. Each public field is filled by an id lookup on the item view when the holder
 * is built. Any id a given layout lacks leaves its field null, so callers must null-check fields
 * that vary between layouts. A placeholder holder, which the adapter uses for its blank footer,
 * skips every lookup and keeps all fields null, rootView included. Because ChildViewHolder from
 * the expandable list library is a RecyclerView holder, the adapter can cast its holders to this
 * type.
 */
package com.alnomex.evgenie.contribution.view;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.rey.material.widget.EditText;
import com.alnomex.evgenie.app.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public final class ContributionViewHolder
        extends ChildViewHolder {

    /**
     * Fields are public and mutable, so the adapter and the binder read the views directly and
     * need no getters.
     */
    public TextView userNameText;
    public TextView messageText;
    public EditText messageEditText;
    public TextView likeText;
    public TextView commentText;
    public TextView seenText;
    public TextView likeSmallText;
    public TextView commentSmallText;
    public TextView seenSmallText;
    public TextView dateText;
    public ImageView avatarImage;
    public TextView actionText;
    public ImageView actionImage;
    public ImageView likeImage;
    public ImageView seenImage;
    public ImageView mediaImage;
    public AudioPlayerView audioPlayer;
    public View replayLayout;
    public View rootView;
    public CardView cardView;
    public View mediaLayout;
    public View dataLayout;
    public ViewGroup contentLayout;
    public View likeLayout;
    public View playLayout;
    public ImageView sentImage;
    public ImageView newImage;
    public ImageView postedImage;
    public ImageView draftImage;
    public ImageView sharedImage;
    public TextView partageTimeText;
    public View bottomDataLayout;
    public LinearLayout childrenLayout;
    public ImageView expandCollapseImage;
    public TextView titleText;
    public View inputLayout;
    public ImageView overlayImage;
    public ImageView thumbnailImage;
    public JCVideoPlayerStandard videoPlayer;
    public View overlayLayout;
    public View viewMore;
    public View stateIndicator;
    public View statusLayout;

    /**
     * Regular card holder, the same as passing placeHolder false.
     */
    public ContributionViewHolder(View itemView) {
        this(itemView,false);
    }
    /**
     * placeHolder true means the item view has none of the card's children, so no lookups are made
     * and rootView stays null.
     */
    public ContributionViewHolder(View itemView, boolean placeHolder) {
        super(itemView);

        if(!placeHolder) {
            rootView = itemView;
            // findViewById returns null for an id that is absent from the inflated layout, and the
            // cast simply passes that null on.
            avatarImage = (ImageView) itemView.findViewById(R.id.avatarImg);
            userNameText = (TextView) itemView.findViewById(R.id.userNameTv);
            dateText = (TextView) itemView.findViewById(R.id.dateTv);
            messageText = (TextView) itemView.findViewById(R.id.messageTv);
            messageEditText = (EditText) itemView.findViewById(R.id.editTextMessage);
            actionText = (TextView) itemView.findViewById(R.id.actionTv);
            actionImage = (ImageView) itemView.findViewById(R.id.actionImg);
            likeText = (TextView) itemView.findViewById(R.id.likeTv);
            likeLayout = itemView.findViewById(R.id.layoutLike);
            replayLayout = itemView.findViewById(R.id.layoutReplay);
            likeImage = (ImageView) itemView.findViewById(R.id.likeImg);
            seenImage = (ImageView) itemView.findViewById(R.id.seenImg);
            commentText = (TextView) itemView.findViewById(R.id.commentTv);
            seenText = (TextView) itemView.findViewById(R.id.seenTv);

            // These small counters are separate fields from likeText, commentText and seenText,
            // each looked up by its own id.
            likeSmallText = (TextView) itemView.findViewById(R.id.likeSmallTv);
            commentSmallText = (TextView) itemView.findViewById(R.id.commentSmallTv);
            seenSmallText = (TextView) itemView.findViewById(R.id.seenSmallTv);

            sentImage = (ImageView) itemView.findViewById(R.id.sentImg);
            bottomDataLayout = itemView.findViewById(R.id.bottomDataLayout);
            stateIndicator = itemView.findViewById(R.id.stateIndicator);
            newImage = (ImageView) itemView.findViewById(R.id.newImg);
            mediaImage = (ImageView) itemView.findViewById(R.id.mediaImg);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

            draftImage = (ImageView) itemView.findViewById(R.id.isDraftImg);
            sharedImage = (ImageView) itemView.findViewById(R.id.isSharedImg);
            postedImage = (ImageView) itemView.findViewById(R.id.isPostedImg);
            partageTimeText = (TextView) itemView.findViewById(R.id.partageTimeTv);

            overlayLayout = itemView.findViewById(R.id.overlayLayout);
            thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnailImg);
            mediaLayout = itemView.findViewById(R.id.layoutMedia);

            playLayout = itemView.findViewById(R.id.playLayout);

            inputLayout = itemView.findViewById(R.id.inputLayout);
            childrenLayout = (LinearLayout)itemView.findViewById(R.id.layoutChildren);

            // When a view with one of these ids is present, it must be of the cast type; otherwise
            // a ClassCastException is thrown while the holder is built.
            audioPlayer = (AudioPlayerView)itemView.findViewById(R.id.audioPlayer);
            videoPlayer = (JCVideoPlayerStandard)itemView.findViewById(R.id.videoPlayer);

            dataLayout = itemView.findViewById(R.id.layoutData);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.layoutContent);
            expandCollapseImage = (ImageView) itemView.findViewById(R.id.imageExpandCollapse);
            titleText = (TextView) itemView.findViewById(R.id.textViewTitle);

            viewMore = itemView.findViewById(R.id.viewMore);
            statusLayout = itemView.findViewById(R.id.statusLayout);
        }
    }
}
