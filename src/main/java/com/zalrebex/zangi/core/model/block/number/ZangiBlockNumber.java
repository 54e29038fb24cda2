package com.zalrebex.zangi.core.model.block.number;

/** SKELETON */
public class ZangiBlockNumber {

}
