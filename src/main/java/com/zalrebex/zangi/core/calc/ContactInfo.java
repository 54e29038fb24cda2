package com.zalrebex.zangi.core.calc;

/** SKELETON */
public class ContactInfo {

}
