package com.leocardz.link.preview.library;

/** Stand-in for the link-preview library's callback (not served): before and after a page is read. */
public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
