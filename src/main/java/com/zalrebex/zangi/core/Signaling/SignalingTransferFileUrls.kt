package com.zalrebex.zangi.core.Signaling

/**
 * The signed transfer urls that the engine returns for a transferPaths request.
 */
class SignalingTransferFileUrls : SignalingBase()
