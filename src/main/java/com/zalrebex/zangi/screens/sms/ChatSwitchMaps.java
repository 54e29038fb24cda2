/*
 * Holds lookup tables that turn enum constants into small case numbers counting from 1. Each table
 * is an int array sized to its enum and indexed by ordinal. All tables are filled once in the
 * static initializer; a constant that is not assigned keeps the default 0. One enum can have
 * several tables, each listing its own subset in its own order, so the same constant maps to
 * different numbers, e.g. ConversationType.DATE is 2 in one table and 1 in another.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.navigation.VoiceMessagePlayer;
import com.zalrebex.zangi.screens.RaiseToEarController;

public final class ChatSwitchMaps {
    /**
     * Maps text through contact to 1..8. Any other MessageType, such as join, reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];
    /**
     * Indexed by RegistrationState ordinals; the seven listed states map to 1..7 in the order
     * assigned below.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$events$RegistrationEventType;
    /**
     * CONTACTS maps to 1 and DATE to 2; MESSAGE reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$ConversationType;
    /**
     * DATE maps to 1, MESSAGE to 2 and CONTACTS to 3.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$ConversationType$;
    /**
     * MESSAGE maps to 1 and CONTACTS to 2; DATE reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$ConversationType$$;
    /**
     * Indexed by VoiceMessagePlayer.RecorderState: RECORDING maps to 1 and STOP_RECORDING to 2.
     */
    public static final int[] $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordState;
    /**
     * Indexed by RaiseToEarController.RecordLock: LOCK maps to 1, PROCESS to 2 and NONE to 3.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$VoiceRecordLockHelper$LockState;
    /**
     * A second MessageType table in which only image (1) and video (2) are set.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType$;
    /**
     * Indexed by ListItemType: PHOTO_ENTRY maps to 1 and VIDEO_ENTRY to 2.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$EntryType;

    static {
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.text.ordinal()] = 1;
        // Constants held in locals are reused for later tables; each table is still a separate
        // array with its own numbers.
        MessageType image = MessageType.image;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[image.ordinal()] = 2;
        MessageType video = MessageType.video;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[video.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.location.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.voice.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.sticker.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.file.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.contact.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType = new int[RegistrationState.values().length];
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.UNREGISTRATION_OK.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.REGISTRATION_INPROGRESS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.UNREGISTRATION_INPROGRESS.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.UNREGISTRATION_NOK.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.CONNECTION_NOK.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.REGISTRATION_NOK.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$events$RegistrationEventType[RegistrationState.REGISTRATION_OK.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType = new int[ConversationType.values().length];
        ConversationType contacts = ConversationType.CONTACTS;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType[contacts.ordinal()] = 1;
        ConversationType date = ConversationType.DATE;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType[date.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$ = new int[ConversationType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$[date.ordinal()] = 1;
        ConversationType message = ConversationType.MESSAGE;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$[message.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$[contacts.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$$ = new int[ConversationType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$$[message.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$ConversationType$$[contacts.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordState = new int[VoiceMessagePlayer.RecorderState.values().length];
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordState[VoiceMessagePlayer.RecorderState.RECORDING.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$media$recorder$VoiceRecorder$RecordState[VoiceMessagePlayer.RecorderState.STOP_RECORDING.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$VoiceRecordLockHelper$LockState = new int[RaiseToEarController.RecordLock.values().length];
        $SwitchMap$com$beint$zangi$screens$VoiceRecordLockHelper$LockState[RaiseToEarController.RecordLock.LOCK.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$VoiceRecordLockHelper$LockState[RaiseToEarController.RecordLock.PROCESS.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$VoiceRecordLockHelper$LockState[RaiseToEarController.RecordLock.NONE.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$ = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[image.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[video.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$EntryType = new int[ListItemType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$EntryType[ListItemType.PHOTO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$EntryType[ListItemType.VIDEO_ENTRY.ordinal()] = 2;
    }
}
