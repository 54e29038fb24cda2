package com.zalrebex.zangi.core.calc.country;

/** SKELETON */
public class CountryInfo {

}
