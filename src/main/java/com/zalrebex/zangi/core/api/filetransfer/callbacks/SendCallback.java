package com.zalrebex.zangi.core.api.filetransfer.callbacks;

/**
 * Hears the events of one file transfer. TransferNotifier reports onFinished, onCancel,
 * onProgress, onOwnerFinished and onError(id, error); the services pass the other events on to
 * their own listeners. A listener overrides the events it wants; the others do nothing.
 */
public interface SendCallback {

    default void onFinished(int transferId) {
    }

    default void onCancel(int transferId) {
    }

    default void onProgress(int transferId, long transferred) {
    }

    default void onOwnerFinished() {
    }

    default void onError(int transferId, String error) {
    }

    default void onStart(int transferId) {
    }

    default void onStarted(int transferId) {
    }

    default void onIdAssigned(int transferId) {
    }

    default void onSuccess(int transferId, String path) {
    }

    default void onCompleted(int transferId, String path) {
    }

    default void onCompleted() {
    }

    default void onFinished(int transferId, String path) {
    }

    default void onError(int transferId) {
    }

    default void onFailure(int transferId) {
    }

    default void onFailed(int transferId) {
    }

    default void onCancel() {
    }

    default void onCancelled() {
    }
}
