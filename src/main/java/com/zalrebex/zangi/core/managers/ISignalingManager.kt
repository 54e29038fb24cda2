package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs

/**
 * Receives the events of the signalling engine: registration, calls, network changes, missed
 * calls pushed while away, and conference errors.
 */
interface ISignalingManager {
    fun actionRegistrationEvent(args: RegistrationEventArgs?)

    fun actionInviteEvent(inviteEventArgs: InviteEventArgs?, audioInputDeviceCount: Int)

    fun actionNetworkChangeEventArgs(networkChangeEventArgs: ZangiNetworkChangeEventArgs?)

    fun missedPushNotify(recipient: String?, message: String?, extra: String?, isGroupCall: Boolean)

    fun openConferenceCallScreen(errorType: Int)
}
