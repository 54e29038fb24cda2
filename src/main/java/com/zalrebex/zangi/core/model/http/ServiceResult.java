package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Envelope of every back-end answer: a status, a message for the user and the typed body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResult<T> {
    private ServiceResultEnum status;
    private String message;
    private T body;

    public ServiceResult() {
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * True only when the back end reported SUCCESS.
     */
    @JsonIgnore
    public boolean isOk() {
        return status == ServiceResultEnum.SUCCESS;
    }
}
