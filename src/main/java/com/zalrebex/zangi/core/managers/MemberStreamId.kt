package com.zalrebex.zangi.core.managers

/**
 * One entry of a conference's "membersIds" list: a member and the stream it sends.
 */
class MemberStreamId
