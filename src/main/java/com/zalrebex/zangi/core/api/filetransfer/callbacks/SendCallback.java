package com.zalrebex.zangi.core.api.filetransfer.callbacks;

/**
 * Hears the events of one file transfer. TransferNotifier reports onFinished, onCancel,
 * onProgress, onOwnerFinished and onError(id, error); the services listen under the other names.
 * Each name passes the event on to its next synonym until a listener overrides one: the
 * notifier's onCancel(id), sent when the transfer gets its id, reaches onStart, onStarted and
 * onIdAssigned; onFinished(id, key) reaches onSuccess and onCompleted (an upload hands on the key it stored);
 * onError reaches onFailure and onFailed.
 */
public interface SendCallback {

    default void onFinished(int transferId) {
        onFinished(transferId, "");
    }

    default void onCancel(int transferId) {
        onStart(transferId);
    }

    default void onProgress(int transferId, long transferred) {
    }

    default void onOwnerFinished() {
    }

    default void onError(int transferId, String error) {
        onError(transferId);
    }

    default void onStart(int transferId) {
        onStarted(transferId);
    }

    default void onStarted(int transferId) {
        onIdAssigned(transferId);
    }

    default void onIdAssigned(int transferId) {
    }

    default void onSuccess(int transferId, String path) {
        onCompleted(transferId, path);
    }

    default void onCompleted(int transferId, String path) {
    }

    default void onCompleted() {
    }

    default void onFinished(int transferId, String path) {
        onSuccess(transferId, path);
    }

    default void onError(int transferId) {
        onFailure(transferId);
    }

    default void onFailure(int transferId) {
        onFailed(transferId);
    }

    default void onFailed(int transferId) {
    }

    default void onCancel() {
    }

    default void onCancelled() {
    }
}
