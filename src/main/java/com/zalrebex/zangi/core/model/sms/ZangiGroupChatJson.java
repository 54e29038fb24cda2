package com.zalrebex.zangi.core.model.sms;

/** SKELETON */
public class ZangiGroupChatJson {

}
