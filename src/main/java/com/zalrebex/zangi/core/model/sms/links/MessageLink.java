package com.zalrebex.zangi.core.model.sms.links;

/** SKELETON */
public class MessageLink {

}
