package com.zalrebex.zangi.core.model.http;

/**
 * Status of a back-end answer; the JSON carries the constant's name.
 */
public enum ServiceResultEnum {
    SUCCESS,
    FAILED
}
