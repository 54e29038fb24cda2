/*
 * Builds two lookup tables at class load: one over FileExtensionType where only AUDIO is numbered,
 * and one over MessageType that numbers 26 message types 1 to 26 in the order listed. A lookup
 * reads array[constant.ordinal()], and each array has values().length slots, so a constant missing
 * from the list reads 0 rather than failing. Loading this class also loads both enums.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.MessageType;

// Ordinal lookup tables used by switch statements over file extension and message types
public final class MessageTypeSwitchMap {
	/**
	 * AUDIO reads 1 and every other FileExtensionType reads 0.
	 */
	public static final int[] $SwitchMap$com$beint$zangi$core$enums$FileExtensionType = new int[FileExtensionType.values().length];
	public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType;

	static {
		$SwitchMap$com$beint$zangi$core$enums$FileExtensionType[FileExtensionType.AUDIO.ordinal()] = 1;
		// Created in the static block rather than in its declaration, after the FileExtensionType
		// table is filled; both are complete before the class is first used.
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];
		// Example traces: image reads 1, voice 4, file 9 and text 10.
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.image.ordinal()] = 1;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.thumb_image.ordinal()] = 2;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.sticker.ordinal()] = 3;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 4;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.contact.ordinal()] = 5;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.video.ordinal()] = 6;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.thumb_video.ordinal()] = 7;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.location.ordinal()] = 8;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 9;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 10;
		// group_create through delete take 11 to 18, then the five *_group_call constants take 19
		// to 23.
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_create.ordinal()] = 11;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_delete.ordinal()] = 12;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.join.ordinal()] = 13;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.kick.ordinal()] = 14;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.leave.ordinal()] = 15;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.changename.ordinal()] = 16;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.change_avatar.ordinal()] = 17;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.delete.ordinal()] = 18;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.start_group_call.ordinal()] = 19;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.join_group_call.ordinal()] = 20;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.leave_group_call.ordinal()] = 21;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.decline_group_call.ordinal()] = 22;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.end_group_call.ordinal()] = 23;
		// The last three listed, channel_create, sensitiveContent and invite_room, read 24, 25 and
		// 26.
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.channel_create.ordinal()] = 24;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.sensitiveContent.ordinal()] = 25;
		$SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.invite_room.ordinal()] = 26;
	}
}
