package com.zalrebex.zangi.core.giphy;

/** SKELETON */
public class GifItem {

}
