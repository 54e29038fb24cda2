package com.zalrebex.zangi.screens

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

/**
 * Bottom sheet that plays one video. The key is kept in the fragment arguments; the dismiss listener
 * is a plain field set only by newInstance.
 */
class YoutubeVideoDialog : BottomSheetDialogFragment() {
    private var youTubePlayerFragment: YouTubePlayerSupportFragment? = null
    private var dismissListener: DismissListener? = null
    private var videoKey: String? = null
    private var viewCache: HashMap<Any?, Any?>? = null
    private val dimAmount = 0.2f

    interface DismissListener {
        fun onDismissed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.youtube_fr, container, false)
        videoKey = arguments?.getString("videoKey")
        // With no key, no player fragment is created or attached, and o2() runs instead.
        if (videoKey != null) {
            youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance()
            // The player API key is looked up through ZangiWrapper by the ordinal of the endpoint
            // enum constant.
            youTubePlayerFragment?.initialize(ZangiWrapper.getUrlByType(ApiEndpoint.YOUTUBE_PLAYER_API_KEY.ordinal), object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youTubePlayer: YouTubePlayer, restored: Boolean) {
                    // hands the video key to the player
                    youTubePlayer.loadVideo(videoKey)
                }

                // A failed initialization takes the same dismiss() path as a missing key.
                override fun onInitializationFailure(provider: YouTubePlayer.Provider?, youTubeInitializationResult: YouTubeInitializationResult?) {
                    dismiss()
                }
            })
            val fragmentTransaction = childFragmentManager.beginTransaction()
            // The !! holds because the fragment was assigned a few lines above.
            fragmentTransaction.replace(R.id.fr_container, youTubePlayerFragment!!)
            fragmentTransaction.commitAllowingStateLoss()
        } else {
            dismiss()
        }
        return root
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        if (dismissListener != null) {
            dismissListener?.onDismissed()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after the dialog is created, so dialog and window are expected here. The !!
        // throws if either is null.
        val window: Window = dialog!!.window!!
        val wl = window.attributes
        wl.dimAmount = dimAmount // dim amount here between 0.0f-1.0f (1.0f is fully dark)
        // The flag is OR-ed into the existing flags so other window flags stay set. dimAmount only
        // takes effect while FLAG_DIM_BEHIND is on.
        wl.flags = wl.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = wl
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) viewCache?.clear()
    }

    companion object {
        /**
         * This is the only place key and listener are set; a dialog the system recreates gets its
         * key back from the arguments. One built with the plain constructor has a null key and
         * takes the no-player path.
         */
        fun newInstance(dismissListener: DismissListener?, videoKey: String): YoutubeVideoDialog {
            val result = YoutubeVideoDialog()
            result.dismissListener = dismissListener
            result.arguments = Bundle().apply { putString("videoKey", videoKey) }
            return result
        }
    }
}
