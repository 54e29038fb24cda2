package com.leocardz.link.preview.library;

/** Stand-in for the link-preview library's result (not served): what was read from a page. */
public class SourceContent {
    private String title = "";
    private String description = "";
    private String url = "";
    private String image = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
}
