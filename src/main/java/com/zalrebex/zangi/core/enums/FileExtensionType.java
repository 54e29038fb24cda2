package com.zalrebex.zangi.core.enums;

/**
 * Document types known by their extension: FileUtils maps an extension to a constant by
 * valueOf of its upper-cased form, so each constant's name is the extension in capitals.
 */
public enum FileExtensionType {
    UNKNOWN("file"),
    UNSUPPORTED_DOCUMENT("file"),
    AUDIO("audio"),
    PDF("pdf"),
    DOC("doc"),
    DOCX("docx"),
    PPT("ppt"),
    PPTX("pptx"),
    XLS("xls"),
    XLSX("xlsx"),
    CSV("csv"),
    RTF("rtf"),
    TXT("txt"),
    ZIP("zip"),
    RAR("rar"),
    APK("apk"),
    DMG("dmg"),
    EXE("exe");

    private final String typeStr;

    FileExtensionType(String typeStr) {
        this.typeStr = typeStr;
    }

    /**
     * The label drawn on the file icon.
     */
    public String getTypeStr() {
        return typeStr;
    }
}
