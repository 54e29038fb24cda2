/*
 * Two ordinal-indexed tables for MessageType, filled once when the class loads: the first numbers
 * text, voice, video, image and file 1 through 5, and the second numbers voice, video, image and
 * file 1 through 4. Unlisted types, including text in the second table, read 0. For example, video
 * reads 3 from the first table and 2 from the second.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.MessageType;

// Lookup tables that map message type ordinals to switch case indices.
public final class MessageTypeSwitchMaps {
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType$;

    static {
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 1;
        // The locals keep the constants at hand so that the second table below reuses the same
        // ones.
        MessageType voice = MessageType.voice;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[voice.ordinal()] = 2;
        MessageType video = MessageType.video;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[video.ordinal()] = 3;
        MessageType image = MessageType.image;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[image.ordinal()] = 4;
        MessageType file = MessageType.file;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[file.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$ = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[voice.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[video.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[image.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[file.ordinal()] = 4;
    }
}
