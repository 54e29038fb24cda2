package com.zalrebex.zangi.core.model.recent;

/** SKELETON */
public class GroupedRecentCall {

}
