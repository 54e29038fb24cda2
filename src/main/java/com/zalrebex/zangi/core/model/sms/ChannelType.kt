package com.zalrebex.zangi.core.model.sms

    /**
     * Channel's cursor constructor assigns NONE for any stored code other than 0 or 1.
     */
    enum class ChannelType {
        PUBLIC,
        PRIVATE,
        NONE
    }
