package com.zalrebex.zangi.core.model.sms.info;

/** SKELETON */
public class ConversationSize {

}
