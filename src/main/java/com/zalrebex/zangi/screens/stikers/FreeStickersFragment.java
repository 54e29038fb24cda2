/*
 * Shows two ways to earn a free sticker pack, sharing and inviting, and displays the pack's
 * avatar. Each way is shown or hidden by an integer flag in preferences. onCreateView reads the
 * pack id from preferences and wires the share row to ShareGetFreeStickerPakActivity and the
 * invite row to StickerMarketActivity. It then loads the avatar, and onResume re-applies the two
 * flags. The avatar comes from the pack's icon file when the sticker service knows the pack;
 * otherwise it comes from the avatar cache, and a download is requested if that file is absent.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.io.File;

public class FreeStickersFragment extends BaseZangiFragment {
    private static String TAG = FreeStickersFragment.class.getCanonicalName();
    private RelativeLayout shareFacebookLayout;
    private RelativeLayout inviteLayout;
    private ImageView avatarImageView;
    /**
     * Pack id read from preferences in onCreateView, 0 if the key is unset; loadAvatar and both
     * click handlers read this field, so it must be assigned before any of them run.
     */
    private int stickerId;

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id travels as a string extra, so pack 42 is sent as "42".
            intent.putExtra(AppConstants.sharingStickerIdKey, String.valueOf(stickerId));
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
            Bundle bundle = getActivityArgs2();
            // Stores screen state 5 under the market's state key in the bundle returned by
            // getActivityArgs2.
            bundle.putInt("com.zalrebex.elloapp.STICKERS_SCREEN_STATE", 5);
            getActivity().startActivity(intent);
        }
    };

    public FreeStickersFragment() {
        setCurrentScreen(BaseZangiFragment.ScreenType.STICKER_SHARE);
        onPhoneNumberSelected(TAG);
    }


    private void loadAvatar() {

        // A non-null bucket means the sticker service knows this pack, so its icon file is used;
        // if that file is missing, the image is left unset and no download is requested.
        if (NotificationHelper.getInstance().getStickerService().getBucket(stickerId) != null) {
            File file = new File(getChatManager().getBucketIconPath("" + stickerId));
            if (file.exists()) {
                Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                avatarImageView.setImageBitmap(avatarBitmap);
            }
        } else {
            // For a pack the service doesn't know, the avatar cache is checked instead, keyed by
            // the pack id as a string.
            File file = new File(getChatManager().getAvatarCachePath("" + stickerId));
            if (file.exists()) {
                Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                avatarImageView.setImageBitmap(avatarBitmap);
            } else {
                // not cached yet, request the avatar download
                getChatManager().saveStickerPack(stickerId + FileUtils.getDensitySuffix(getActivity()), "avatar.png", "");
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        shareFacebookLayout = (RelativeLayout) view.findViewById(R.id.share_facefook_sticker);
        inviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_get_free);
        avatarImageView = (ImageView) view.findViewById(R.id.bucket_avatar_image_view);
        // A flag of 1 shows the row; any other value hides it, including the default 0 when the
        // key is missing.
        if (getPreferences().getInt(AppConstants.stickerShareAvailableKey, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if (getPreferences().getInt(AppConstants.stickerInviteAvailableKey, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
        shareFacebookLayout.setOnClickListener(shareClickListener);
        inviteLayout.setOnClickListener(marketClickListener);
        // Must run before loadAvatar on the next line, otherwise the avatar lookup would use the
        // field's default of 0.
        stickerId = getPreferences().getInt(AppConstants.stickersGroupIdKey, 0);
        loadAvatar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies both flags, so a change made while the fragment was paused is reflected
        // without recreating the view.
        if (getPreferences().getInt(AppConstants.stickerShareAvailableKey, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if (getPreferences().getInt(AppConstants.stickerInviteAvailableKey, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }
}
