/*
 * Renders remote video frames delivered by the native engine and reports video-state changes to
 * signaling. The engine calls a weakly referenced VideoCallback, which updates lifecycle flags,
 * posts plugin status events and hands each frame to enqueueFrame. enqueueFrame posts frames to a
 * Handler on a dedicated preview thread, which draws them on the renderer. A watchdog thread,
 * started by the first frame, measures the gap since the last frame and posts messages that the
 * same handler turns into poor-connection or media-updated invite events. startPreview must run
 * before anything is drawn, because enqueueFrame drops frames until the preview thread assigns the
 * surface; handleStop quits that thread's looper.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.InviteEventArgs;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.MediaPluginStatus;
import com.zalrebex.zangi.core.events.ZangiMediaPluginEventArgs;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.media.video.VideoFrame;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.VideoRenderer;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;

public class VideoConsumer extends MediaComponent {

	private final static String LOG_TAG = VideoConsumer.class.getCanonicalName();

	private GLSurfaceView surfaceView;

	/**
	 * Created by the preview thread after Looper.prepare and set back to null once its loop ends,
	 * so it is non-null only while frames can be delivered.
	 */
	private VideoEventHandler handler;
	/**
	 * Looper of the current preview thread; quitting it ends Looper.loop in PreviewThread.run.
	 */
	private Looper looper;
	private final VideoCallback callback;
	/**
	 * True from the time a poor connection is reported until a data-less render tick reports
	 * recovery; initialize clears it for a new call.
	 */
	private boolean poorConnection = false;
	/**
	 * Written on every frame or tick and read by the watchdog thread without the consumer lock,
	 * hence volatile.
	 */
	private volatile long lastFrameTime;
	/**
	 * Created lazily by the first frame; the watchdog clears this field itself when it times out,
	 * so the next frame starts a fresh one.
	 */
	private Thread watchDog = null;

	private void sendInviteEvent(InviteEventArgs args){
		// Every invite event of this class is routed through the signaling manager of the engine
		// singleton.
		ZangiEngine.getInstance().getSignalingService().getSignalingManager().actionInviteEvent(args, 0);
	}

	private void enqueueFrame(VideoFrame frame){
		synchronized (this) {
			// The timestamp is taken before any state check, so frames that are dropped below
			// still keep the watchdog from timing out.
			this.lastFrameTime = System.currentTimeMillis();
		}
		if(watchDog == null){
			watchDog = new WatchDogThread(this);
			watchDog.start();
		}

		if (!initialized) {
			Logger.error(LOG_TAG, "Invalid state");
			return;
		}

		if (surfaceView == null) {
			return;
		}

		if (handler != null) {
			if (frame != null) {
				// obtainMessage() leaves what at 0, so a frame message reaches the default branch
				// of VideoEventHandler and is drawn.
				Message msg = handler.obtainMessage();
				msg.obj = frame;
				handler.sendMessage(msg);
			} else {
				// no frame data: render tick only
				handler.sendEmptyMessage(33);
			}
		}
	}

	/**
	 * Holds the consumer only weakly so the callback kept by the engine does not keep it alive;
	 * every method returns 0 or does nothing once the consumer is collected.
	 */
	private static final class VideoCallback extends ProxyVideoConsumerCallback{
		private WeakReference<VideoConsumer> consumerRef;
		/**
		 * Tracks whether a MEDIA_UPDATED "1" event has already been sent for the current stream;
		 * it is reset on a new call, on wakeWatchDog and on a watchdog timeout.
		 */
		private boolean videoStarted;

		VideoCallback(VideoConsumer videoConsumer){
			this.consumerRef = new WeakReference<VideoConsumer>(videoConsumer);
			videoStarted = false;
		}

		boolean isVideoStarted(){
			return videoStarted;
		}

		void resetVideoStarted(){
			videoStarted = false;
		}

		@Override
		public int consume() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return 0;
			return consumer.checkState();
		}

		@Override
		public int pause() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return 0;
			int ret = consumer.handlePause();
			// The status is derived from the return code: 0 posts PAUSED_OK, anything else
			// PAUSED_NOK. The same pattern is used by prepare, start and stop.
			ZangiMediaPluginEventArgs.post(new ZangiMediaPluginEventArgs(consumer.streamId, MediaType.Video,ret == 0 ? MediaPluginStatus.PAUSED_OK : MediaPluginStatus.PAUSED_NOK));
			return ret;
		}

		@Override
		public int prepare(int width, int height, int frameRate) {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return 0;
			int ret = consumer.handlePrepare(width, height, frameRate);
			ZangiMediaPluginEventArgs.post(new ZangiMediaPluginEventArgs(consumer.streamId, MediaType.Video,ret == 0 ? MediaPluginStatus.PREPARED_OK : MediaPluginStatus.PREPARED_NOK));
			return ret;
		}

		@Override
		public int start() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return 0;
			int ret = consumer.handleStart();
			ZangiMediaPluginEventArgs.post(new ZangiMediaPluginEventArgs(consumer.streamId, MediaType.Video,ret == 0 ? MediaPluginStatus.STARTED_OK : MediaPluginStatus.STARTED_NOK));
			return ret;
		}

		@Override
		public int stop() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return 0;
			int ret = consumer.handleStop();
			ZangiMediaPluginEventArgs.post(new ZangiMediaPluginEventArgs(consumer.streamId, MediaType.Video,ret == 0 ? MediaPluginStatus.STOPPED_OK : MediaPluginStatus.STOPPED_NOK));
			return ret;
		}

		@Override
		public void videoHandler(byte[] buf, int width, int height) {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return;
			// On the first frame the event is sent only if an active call with a remote address
			// exists, but the flag is set either way, so the event is not retried.
			if(!videoStarted){
				CallSession activeCall = CallSession.findActiveSession();
				if(activeCall != null && activeCall.getRemoteAddress() != null)
					consumer.sendInviteEvent(new InviteEventArgs(activeCall.getSessionId(), InviteEventType.MEDIA_UPDATED, MediaType.Video, "1"));
				videoStarted = true;
			}
			VideoFrame frame = new VideoFrame(buf, width, height);
			consumer.enqueueFrame(frame);
		}

		@Override
		public void videoHandler(int stubArg) {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return;
			// Unlike the frame variant, the flag is set only when an active call exists, so each
			// later tick retries the event until one does.
			if(!videoStarted){
				CallSession activeCall = CallSession.findActiveSession();
				if(activeCall != null) {
					consumer.sendInviteEvent(new InviteEventArgs(activeCall.getSessionId(), InviteEventType.MEDIA_UPDATED, MediaType.Video, "1"));
					videoStarted = true;
				}
			}
			consumer.enqueueFrame(null);
		}
	}

	public VideoConsumer(VideoRenderer mediaEngine) {
		super(mediaEngine);

		this.callback = new VideoCallback(this);
		mediaEngine.setVideoCallback(this.callback);
	}

	/**
	 * Returns -1 only when the component is not initialized; the MediaComponent constructor sets
	 * that flag, so a fresh consumer returns 0.
	 */
	private int checkState() {
		if (!initialized) {
			Logger.error(LOG_TAG, "Invalid state1");
			return -1;
		}
		if (surfaceView == null) {
		}
		return 0;
	}

	private int handlePrepare(int width, int height, int frameRate) {
		Logger.debug(LOG_TAG, "prepareCallback(" + width + "," + height + ","
				+ frameRate + ")");
		prepared = true;
		return 0;
	}

	private int handleStart() {
		Logger.debug(LOG_TAG, "startCallback");
		
		started = true;
		return 0;
	}

	private int handlePause() {
		Logger.debug(LOG_TAG, "pauseCallback");
		paused = true;
		return 0;
	}
	
	/**
	 * Synchronized with drawFrame and clearFrame, so a draw cannot run after the surface has been
	 * cleared here. Clearing surfaceView lets startPreview create a new preview thread and makes
	 * enqueueFrame drop frames.
	 */
	public synchronized int handleStop() {
		Logger.debug(LOG_TAG, "stopCallback");
		started = false;
		if(looper != null) {
			looper.quit();
			looper = null;
		}
		surfaceView = null;
		return 0;
	}

	public void registerVideoHandler(){
		ZangiWrapper.setVideoHandler(callback);
	}

	/**
	 * Starts a new call's video from a clean state: no poor connection reported, no frame seen.
	 */
	public void initialize() {
		poorConnection = false;
		callback.resetVideoStarted();
	}

	/**
	 * Hands the consumer to the engine, which then delivers the decoded frames to it.
	 */
	public void connect() {
		registerVideoHandler();
	}

	public void setRenderer(Context context, NativeGL20RendererYUV renderer) {
		startPreview(context, renderer);
	}

	public void stop() {
		handleStop();
	}

	/**
	 * True only between start and stop while the preview thread has assigned a surface.
	 */
	public synchronized boolean isRendering() {
		return started && surfaceView != null;
	}

	/**
	 * A null frame is passed on the data-less tick path; what the renderer does with it is decided
	 * by the renderer.
	 */
	private synchronized void drawFrame(VideoFrame frame) {
		if(renderer != null && surfaceView != null){
			renderer.drawFrame(frame);
		}
	}

	private synchronized void clearFrame() {
		if(renderer != null && surfaceView != null){
			renderer.clearFrame();
		}
	}

	private NativeGL20RendererYUV renderer;

	public boolean isCallbackActive() {
		return callback.isVideoStarted();
	}

    /**
     * Resets the started flag and posts message 1, which makes the handler report either poor
     * connection or MEDIA_UPDATED "0"; nothing is posted while no preview thread is running.
     */
    public void wakeWatchDog(){
        callback.resetVideoStarted();
        if(handler != null){
			handler.sendEmptyMessage(1);
			if(watchDog != null){
				// notify requires holding the watchdog's monitor, otherwise it throws
				// IllegalMonitorStateException.
				synchronized (watchDog) {
					watchDog.notify();
				}
			}
        }
    }

	public final void startPreview(Context context, NativeGL20RendererYUV rndr) {
		// A new preview thread is started only while no surface is assigned; a leftover looper is
		// quit first so the old thread's loop ends.
		if (surfaceView == null) {
			if (looper != null) {
				looper.quit();
				looper = null;
			}
			Thread previewThread = new PreviewThread(this, context, rndr);
			previewThread.setPriority(Thread.MAX_PRIORITY);
			synchronized (previewThread) {
				previewThread.start();
			}
		} else {
			Logger.error(LOG_TAG, "Invalid state2");
		}
		// The surface is assigned asynchronously by the new thread, so this may still log null
		// right after a start.
		Logger.error(LOG_TAG, "mPreview = " + surfaceView);
	}
	
	private static final class PreviewThread extends Thread {
		private WeakReference<VideoConsumer> consumerRef;
		private WeakReference<Context> contextRef;
		private WeakReference<NativeGL20RendererYUV> rendererRef;
		
		PreviewThread(VideoConsumer videoConsumer, Context context, NativeGL20RendererYUV rndr) {
			super("VideoConsumer PreviewThread");
			this.consumerRef = new WeakReference<VideoConsumer>(videoConsumer);
			this.contextRef = new WeakReference<Context>(context);
			this.rendererRef = new WeakReference<NativeGL20RendererYUV>(rndr);
		}

		@Override
		public void run() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return;

			Context context = contextRef.get();
			if(context == null) return;

			// The looper must be prepared before the handler is constructed below, because a
			// Handler built without a looper binds to the current thread's looper.
			Looper.prepare();
			consumer.looper = Looper.myLooper();
		
			synchronized (this) {
				NativeGL20RendererYUV rndrr = rendererRef.get();
				consumer.renderer = rndrr;
				// The renderer is also used as the surface view, so the single object both draws
				// frames and marks the preview as ready.
				consumer.surfaceView = rndrr;
			}

			consumer.handler = new VideoEventHandler(consumer);
			// Blocks until handleStop or startPreview quits this looper; the handler is then
			// cleared so enqueueFrame stops posting.
			Looper.loop();
			consumer.handler = null;
			Logger.debug(LOG_TAG, "VideoConsumer::Looper::exit");
		}
	}
	
	static private final class WatchDogThread extends Thread {
		private WeakReference<VideoConsumer> consumerRef;
		
		WatchDogThread(VideoConsumer videoConsumer) {
			super("VideoConsumer VideoWatchDogThread");
			this.consumerRef = new WeakReference<VideoConsumer>(videoConsumer);
		}
		
		@Override
		public void run() {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return;

			while (true) {
				synchronized (this) {
					// Example: with the last frame 8000 ms ago, the interval lies between 6000 and
					// 11000, so message 11 is posted; at 12000 ms the loop exits below. A negative
					// interval from a clock change is forced to 11000, which posts nothing and
					// keeps watching.
					long interval = System.currentTimeMillis() - consumer.lastFrameTime;
					if(interval <= 11000){
						if(interval < 0){
							interval = 11000;
						}
						// no frame for more than 6 seconds: report poor connection
						if(interval < 11000 && interval > 6000 && consumer.handler != null){
							consumer.handler.sendEmptyMessage(11);
						}
						continue;
					}
				}

				// no frame for more than 11 seconds: stop watching
				consumer.watchDog = null;
				if(consumer.handler != null)
					consumer.handler.sendEmptyMessage(1);
				return;
			}
		}
	}

	private static final class VideoEventHandler extends Handler {
		private WeakReference<VideoConsumer> consumerRef;
		
		VideoEventHandler(VideoConsumer videoConsumer) {
			this.consumerRef = new WeakReference<VideoConsumer>(videoConsumer);
		}
	
		@Override
		public void handleMessage(Message msg) {
			VideoConsumer consumer = consumerRef.get();
			if(consumer == null) return;

			CallSession currentCall = CallSession.findActiveSession();
			// Checked before every message: a muted remote video reports POOR_CONNECTION "3" once,
			// until the flag is cleared again.
			if(currentCall != null && currentCall.isRemoteVideoMuted() && !consumer.poorConnection){
				consumer.poorConnection = true;
				consumer.sendInviteEvent(new InviteEventArgs(currentCall.getSessionId(), InviteEventType.POOR_CONNECTION, MediaType.Video, "3"));
			}
			
			switch(msg.what){
				case 1:
					// watchdog timeout or wake-up
					if(currentCall != null){
						if(currentCall.isRemoteVideoMuted()){				
							consumer.poorConnection = true;
							consumer.sendInviteEvent(new InviteEventArgs(currentCall.getSessionId(), InviteEventType.POOR_CONNECTION, MediaType.Video, "3"));
						}else{
							consumer.clearFrame();
							// Resetting the started flag makes the next frame or tick send
							// MEDIA_UPDATED "1" again.
							consumer.callback.resetVideoStarted();
							consumer.sendInviteEvent(new InviteEventArgs(currentCall.getSessionId(), InviteEventType.MEDIA_UPDATED, MediaType.Video, "0"));
						}
					}
					break;
				case 33:
					// frame tick without data
					if(consumer.poorConnection && currentCall != null){
						consumer.sendInviteEvent(new InviteEventArgs(currentCall.getSessionId(), InviteEventType.POOR_CONNECTION, MediaType.Video, "1"));
						consumer.poorConnection = false;
					}
					consumer.drawFrame(null);
					break;
				case 11:
					// poor connection reported by the watchdog
					if(currentCall != null){
						consumer.poorConnection = true;
						// The event value depends on the remote mute state: "3" when muted,
						// otherwise "0".
						String remoteVideoMuted = currentCall.isRemoteVideoMuted() ? "3" : "0";
						consumer.sendInviteEvent(new InviteEventArgs(currentCall.getSessionId(), InviteEventType.POOR_CONNECTION, MediaType.Video, remoteVideoMuted));
					}
					Logger.info(LOG_TAG, "POOR_CONNECTION!!!!!!!!! broadcast");
					break;
				default:
					consumer.drawFrame((VideoFrame) msg.obj);
					break;
			}
		}
	}
}
