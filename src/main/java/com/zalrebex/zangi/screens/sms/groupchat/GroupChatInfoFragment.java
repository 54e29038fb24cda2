/*
 * Shows a group chat's name, avatar, members, mute state and shared media, and also serves as the
 * setup screen for a new group. onCreateView picks the mode: a Conversation extra in the host
 * activity's intent means an existing group, which is reloaded from the database, while no extra
 * means a new ZangiGroup is built from the contacts held by ZangiConversationManager and the name
 * editor opens at once. The confirm menu item then either runs createGroup or toggles name
 * editing, saving the name and any new avatar on the way out. A new avatar goes from the dialog
 * through a permission check, the camera or gallery, onActivityResult and the crop screen into
 * avatarPath, and is written to disk only when confirmed. The broadcast receiver and
 * NotificationCenter observers registered in onCreateView work on the shared zangiGroup and
 * conversation fields, and onDestroyView removes them.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.core.database.ContactCache;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.ContactHelper;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.callui.CallTypeSelectListener;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProfileImageActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryDestinationType;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.AvatarLoader;
import com.zalrebex.zangi.utils.ChatMemberComparator;
import com.zalrebex.zangi.utils.UiHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class GroupChatInfoFragment extends BaseZangiFragment {

   
    /**
     * Serves as the log tag and the bottom sheet's fragment tag, and the constructor passes it to
     * onPhoneNumberSelected.
     */
    private static String TAG = GroupChatInfoFragment.class.getCanonicalName();

    /**
     * Absolute path of the camera's output file, set by openCamera just before the capture starts
     * and read back by the camera branch of onActivityResult; if that branch runs before
     * openCamera, new File(null) throws and the catch shows the camera error toast.
     */
    private String currentPhotoPath;
    /**
     * Path of the last cropped image; null or empty means no new avatar. onCropResult sets it,
     * enterEditMode clears it and saveGroupAvatar reads it.
     */
    private String avatarPath;

    private TextView groupNameView;
    private EditText groupNameEdit;

    private TextView memberSizeView;
    private ImageView groupImageView;

    private LinearLayout addGroupMemberLayout;
    private LinearLayout groupContactsLayout;
    private LinearLayout leaveGroupLayout;

    private MenuItem confirmMenuItem;
    private TextView editPhotoView;

    private EditText contactsSearchEditText;
    private LinearLayout membersLayout;
    public LinearLayout contactListHolder;
    private LinearLayout sharedMediaHolder;

    private TextView singleContactNumberView ;

    private RelativeLayout singleMessageContactLayout;

    /**
     * Normalized numbers typed into the single-number row, in the order added; nothing stops the
     * same number being added twice, in which case it is processed twice on confirm.
     */
    List<String> addedNumbers = new ArrayList<>();
    /**
     * Contacts matching the current search text, recomputed on every keystroke by
     * searchTextWatcher.
     */
    private List<Contact> matchedContacts;
    /**
     * Numbers of the members shown, rebuilt by each refreshMembers call through createMemberView
     * and handed to the contacts picker so it knows who is already in the group.
     */
    private List<ContactNumber> contactNumbers = new ArrayList<>();

    private RelativeLayout muteLayout;
    private TextView muteTillText;

    /**
     * True until onCreateView finds an existing conversation; it decides the menu click behaviour,
     * which rows are visible, whether finishEditing goes back, and whether onPause and onResume
     * touch the mute state.
     */
    private boolean isCreatingGroup = true;

    /**
     * One receiver handles the join, leave, created and kick broadcasts for this group; it is
     * created in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver groupChatReceiver;
    private Conversation conversation;
    private ZangiGroup zangiGroup;

    /**
     * Attached to the leave row only for an existing group; it offers two leave choices in a
     * bottom sheet.
     */
    private View.OnClickListener moreOptionsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            // The call-type bottom sheet is reused as a plain list picker; its contact name header
            // is hidden because it shows only the two leave actions.
            CallTypeBottomSheet callTypeSheet = new CallTypeBottomSheet();
            callTypeSheet.setContactNameVisible(false);

            
            List<BottomSheetAdapter.Item> popupItems = new ArrayList<>();

           
            popupItems.add(new BottomSheetAdapter.Item(0, R.string.leave_and_keep_history));

           
            popupItems.add(new BottomSheetAdapter.Item(0, R.string.leave_and_delete_group));

            BottomSheetAdapter adapter = new BottomSheetAdapter(getActivity(),
                    popupItems);
            callTypeSheet.setAdapter(adapter);

            callTypeSheet.setCallTypeListener(new CallTypeSelectListener() {

                @Override
                public void onCallTypeSelected(int callType) {
                    // 0 keeps the chat history, 1 deletes the group
                    switch (callType) {
                        case 0:                        	
                        	// The group is read again from the conversation so the membership
                        	// check uses the conversation's current member list, and the user is
                        	// only taken out when still a member.
                        	zangiGroup = conversation.getZangiGroup();
                	    	if (zangiGroup.containsMember(getIdentityUsername())) {
                    			// goBackIfNotSaved runs before leaving. Option 0 passes false
                    			// and option 1 passes true, matching the order of
                    			// popupItems.
                    			goBackIfNotSaved();
                        		ZangiEngine.getInstance().getMessagingService().setConversationPinned(conversation, false);
                	    	}
                            break;

                        case 1:
	                    	zangiGroup = conversation.getZangiGroup();
	            	    	if (zangiGroup.containsMember(getIdentityUsername())) {
	                			goBackIfNotSaved();
	    	            		ZangiEngine.getInstance().getMessagingService().setConversationPinned(conversation, true);
	            	    	}
                            break;
                    }
                }
            });
            // The sheet is shown only while the activity is alive, so no fragment transaction is
            // committed into an activity that is gone or finishing.
            if(getActivity()!=null && !getActivity().isFinishing())
            callTypeSheet.show(getChildFragmentManager(), TAG);

        }
    };

    /**
     * Goes through onAddMemberClicked, which first checks contacts access before the picker opens.
     */
    private View.OnClickListener addMemberClickListener = v -> onAddMemberClicked(v);

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence string, int start, int before, int count) {
            // The field's text is read instead of the callback's argument; both hold the same text
            // here.
            String query = contactsSearchEditText.getText().toString();
           
		      matchedContacts = ContactHelper.searchContacts(query, 1, true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener addNumberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The typed text is normalized first; normalizeNumber gives null for empty text or
            // text the phone parser rejects.
            String typedNumber = singleContactNumberView.getText().toString();

            String number = normalizeNumber(typedNumber);

            // A null result shows invalid_number here, while a number that parses but fails
            // isValidNumber gets the message chosen inside isValidNumber, so exactly one message
            // is shown for a rejected entry.
            if (number != null) {
                if(isValidNumber(number)) {
                    // A nameless Contact is built with the number as both short and full number,
                    // only to draw a chip for it in the members strip.
                    Contact c = new Contact();
                    List<ContactNumber> primaryNumbers = new ArrayList<>();

                    ContactNumber primaryNumber = new ContactNumber();
                    primaryNumber.setNumber(number);
                    primaryNumber.setFullNumber(number);

                    primaryNumbers.add(primaryNumber);
                    c.addContactNumbers(primaryNumbers);

                    // Chip ids start at 100 plus the strip's child count, so the third chip gets
                    // 102; member rows in refreshMembers use ids from 0 upward in a separate
                    // layout.
                    membersLayout.addView(createContactView(c, 100 + membersLayout.getChildCount()));
                    addedNumbers.add(number);
                    c.setAddGroup(true);

                    // Clearing the field fires searchTextWatcher, which reruns the search with an
                    // empty query.
                    contactsSearchEditText.setText("");
                }

            } else {
                showInfoMessage(R.string.invalid_number);
            }
        }
    };
    
    private View.OnClickListener showAvatarDialogListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showAvatarDialog();
        }
    };

    private boolean isEditingName = false;

    /**
     * Calls the base class's onPhoneNumberSelected with the tag at construction, before any view
     * exists.
     */
    public GroupChatInfoFragment() {
        onPhoneNumberSelected(TAG);
    }

    /**
     * Returns whether the group's folder under the group chat directory exists after the call;
     * toCreate false only checks. When the folder is missing and toCreate is true, mkdir makes
     * only the last segment, so the group chat root must already exist, and true is returned once
     * mkdir has been called.
     */
    private boolean ensureGroupDirectory(ZangiGroup group, Boolean toCreate) {
        String dirPath = StoragePaths.instance.getGroupChatDir() + group.getFiledUid();
        String dirPathAvatar = StoragePaths.instance.getGroupChatDir() + group.getFiledUid() + "/avatar.png";
        File avatar = new File(dirPath);
        Boolean isExist = false;
        if (!avatar.exists()) {

            if (toCreate) {
                avatar.mkdir();
                isExist = true;
            }
        } else {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Size in bytes of the group's avatar.png, or 0 when the folder or the file is missing;
     * createGroup stores a non-zero value on the group.
     */
    private long getAvatarSize(ZangiGroup group) {
        if (ensureGroupDirectory(group, false)) {
            String dirPathAvatar = StoragePaths.instance.getGroupChatDir() + group.getFiledUid() + "/avatar.png";

            File f = new File(dirPathAvatar);
            if (f.exists()) {
                return f.length();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Writes the avatar as avatar.png in the group folder and copies the source file there too.
     * Steps run in order: storage check, folder creation, removal of any old avatar,
     * createNewFile, bitmap write, then the copy; an IOException from any of the last three
     * returns false, as does unreadable storage.
     */
    private boolean saveAvatar(ZangiGroup group, Bitmap bitmap, String tempPath) {
        if (FileUtils.isStorageAccessible() == false) {

            Logger.e(TAG, "CAN NOT ACCESS STORAGE");
            return false;
        }

        // The folder must exist before createNewFile, which throws IOException when the parent
        // directory is missing.
        ensureGroupDirectory(group, true);
        String dirPathAvatar = StoragePaths.instance.getGroupChatDir() + group.getFiledUid();
        String path = dirPathAvatar + "/avatar.png";

        File f = new File(path);
        if (f.exists()) {
            Logger.i(TAG, "Avatar overwritten");
            f.delete();
        }
        try {
            f.createNewFile();
            FileUtils.saveBitmapToFile(path, bitmap,true);
             FileUtils.copyFileToDir(tempPath, dirPathAvatar,"image");
        } catch (IOException e) {
            Logger.e(TAG, "Couldnt create file");
            return false;
        }

        Logger.i(TAG, "Avatar created");

        return true;
    }

    /**
     * Shows its own message on failure. Empty or null input returns false silently; a number the
     * parser rejects shows invalid_number; a number equal to the user's own identity shows
     * same_number_as_registred, so the user cannot add themselves.
     */
    private boolean isValidNumber(String number) {
        if (number == null || number.length() == 0) {
            return false;
        }
        String normalizedNumber = AppUtils.parsePhoneNumberWithoutPlus(number , AppUtils.getIdentityZipCode(), false);
        
        if (normalizedNumber == null) {
            showInfoMessage(R.string.invalid_number);
            return false;
        }
        
        if (normalizedNumber.equals(AppUtils.getIdentityDisplayName())) {
            showInfoMessage(R.string.same_number_as_registred);
            return false;
        }
        
        return true;
    }

    /**
     * Parses the number against the user's own zip code without a plus sign; null or empty input,
     * or parser rejection, gives null.
     */
    private String normalizeNumber(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }

        String normalizedNumber = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), false);
        return normalizedNumber;
    }

    /**
     * Starts the square crop screen for the picked or captured image. An unsupported image type
     * shows a toast and nothing is cropped; otherwise the output always goes to the same temp file
     * from getCropFile, so each crop replaces the previous one.
     */
    private void cropImage(Uri contentUri) {
    	if (!FileUtils.isSupportedImageType(contentUri.getPath())) {
    		showSimpleToast(getContext().getString(R.string.not_supported_image_type));
    		return;
    	}
        Crop cropBuilder = Crop.of(contentUri,
                Uri.fromFile(getCropFile()));
        cropBuilder.asSquare();
        startActivityForResult(cropBuilder.getIntent(getContext()), Crop.REQUEST_CROP);
    }

    /**
     * mkdirs creates the whole temp path when needed; the file name is fixed, matching
     * deleteCroppedFile.
     */
    private File getCropFile() {
        String path = StoragePaths.instance.getTempDirCopy();
        File tempDir = new File(path);

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File croppedFile = new File(tempDir.getPath() + "/cropped");

        return croppedFile;
    }

    /**
     * Resets the member-adding state after confirm. In creation mode goBackIfNotSaved runs first.
     * When the name is being edited, only edit mode is left; otherwise the confirm item is hidden,
     * search text and keyboard cleared, the contact list hidden and the typed-number chips
     * removed. The non-editing branch needs confirmMenuItem, which exists only after
     * onCreateOptionsMenu.
     */
    public void finishEditing() {
    	if (isCreatingGroup) {
    		goBackIfNotSaved();
    	}
        if (isEditingName) {
            exitEditMode();
        } else {
            confirmMenuItem.setVisible(false);
            contactsSearchEditText.setText("");
            hideKeyboard2( contactsSearchEditText);
            contactListHolder.setVisibility(View.GONE);
            membersLayout.removeAllViews();
        }
    }

    /**
     * Shows the shared media row only when the group has a uid and the message storage counts at
     * least one shared media item for it; any other case hides it.
     */
    private void updateSharedMediaVisibility() {
        if (zangiGroup != null && zangiGroup.getFiledUid() != null) {
            String groupUid = zangiGroup.getFiledUid();
            int messageCount = NotificationHelper.getInstance().getMessageStorage().getSharedMediaCount(groupUid);
            if (messageCount > 0) {
                sharedMediaHolder.setVisibility(View.VISIBLE);
            } else {
                sharedMediaHolder.setVisibility(View.GONE);
            }
        } else {
            sharedMediaHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the trimmed edit text with the shown name. The shown name is left untrimmed when it
     * starts with a space, so a label " Team" against edit text "Team" counts as changed.
     */
    private boolean isNameChanged() {
        String groupName = groupNameEdit.getText().toString().trim();
        String originalName = (groupNameView.getText().toString().charAt(0) == ' ') ? groupNameView.getText().toString() : groupNameView.getText().toString().trim();
        boolean isNameChanged = !groupName.equals(originalName);
        return isNameChanged;
    }
    /**
     * Handles three request codes: 1946 from pickPhoto, 1955 from takePhoto, and 6709 for the crop
     * result. Each branch has its own catch that logs the error and shows the camera error toast,
     * so a failure in one flow never reaches the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult");
        switch (requestCode) {
            case 1946: {
                try {
                    if (resultCode == Activity.RESULT_OK) {
                    	// The gallery screen returns a file path as a string extra rather than a
                    	// content uri; a missing file is ignored without a message.
                    	String uri = data.getStringExtra("com.zalrebex.elloapp.PHOTO_URI");
                        Logger.d(TAG, "onActivityResult URI = " + uri);
                        File file = new File(uri);
	                    if (file.exists()) {
	                        Uri contentUri = Uri.fromFile(file);
	                        cropImage(contentUri);
	                    }
                    }
                } catch (Exception e) {
                	Logger.e(TAG, "Error during capture from camera e = " + e.getMessage());
                    Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 1955:
                try {
                    // The File is built before the result check so a cancelled capture can still
                    // delete whatever partial output the camera left.
                    File a = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(a);
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.i(TAG , "!!!!!mCurrentPhotoPath="+currentPhotoPath);
                        Logger.i(TAG , "!!!!!contentUri.getPath() = "+contentUri.getPath());
                        cropImage(contentUri);
                    } else {
                        // A cancelled or failed capture removes the temp output so it is not
                        // picked up later.
                        if (a.exists()) {
                            a.delete();
                        }
                    }
                } catch (Exception e) {
                	Logger.e(TAG, "Error during capture from camera e = " + e.getMessage());
                    Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
                }
                break;
            // result of the crop screen
            case 6709:
                try {
                    onCropResult(resultCode, data);
                } catch (Exception e) {
                	Logger.e(TAG, "Error during capture from camera e = " + e.getMessage());
                    Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    /**
     * Only RESULT_OK changes anything: the crop output path becomes avatarPath, a 250 by 250
     * thumbnail is drawn as a circle, and avatarChanged is set. Nothing is written to the group
     * folder here; that waits for confirm in saveGroupAvatar.
     */
    private void onCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            String imagePath = uri.getPath();
            avatarPath = imagePath;
            Bitmap bitmap = loadThumbnail(imagePath);
            groupImageView.setImageBitmap(FileUtils.getCircleBitmap(bitmap, 0));

            editPhotoView.setVisibility(View.VISIBLE);
            avatarChanged = true;
        }
    }
    
    /**
     * Indexes follow the option order in showAvatarDialog: 0 is take photo, 1 is choose photo; any
     * other index does nothing.
     */
    private void onAvatarDialogChoice(DialogInterface dialogInterface, int choosenItemIndex) {
        switch (choosenItemIndex) {
            case 0:
                requestCameraPermission();
                break;
            case 1:
                requestGalleryPermission();
                break;
        }
    }

    /**
     * checkPermissions returns true when access is already granted, so the camera opens at once;
     * otherwise onCameraPermission runs after the user answers.
     */
    private void requestCameraPermission() {
        boolean permissionStatus = PermissionHelper.checkPermissions(getActivity(), 1011,
                true, (permissions, areAllRequestedPermissionsGranted) -> onCameraPermission(permissions, areAllRequestedPermissionsGranted));

        if (permissionStatus) {
            takePhoto();
        }
    }

    /**
     * Same flow as the camera: immediate pickPhoto when granted, else onGalleryPermission after
     * the user answers.
     */
    private void requestGalleryPermission() {
    	boolean permissionStatus = PermissionHelper.checkPermissions(getActivity(), 1007,
                true, (permissions, areAllRequestedPermissionsGranted) -> onGalleryPermission(permissions, areAllRequestedPermissionsGranted));
        if (permissionStatus) {
            pickPhoto();
        }
    }

    private void takePhoto() {
        // This request code must match the camera case in onActivityResult.
        int resultCode = 1955;
        openCamera(resultCode);
    }

    /**
     * Captures into a fixed temp/avatar.png under the group chat directory, so each capture
     * replaces the last; exitEditMode deletes that file. Unreadable storage logs and returns
     * without starting the camera.
     */
    private void openCamera(int resultCode) {
        if (FileUtils.isStorageAccessible() == false) {
            Logger.e(TAG, "CAN NOT ACCESS STORAGE");
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tmpDir = new File(StoragePaths.instance.getGroupChatDir() + "temp");

        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        File avatar = new File(tmpDir.getPath() + "/avatar.png");

        // Saved before the camera starts because the result intent does not carry the output path
        // back.
        currentPhotoPath = avatar.getAbsolutePath();

        // newer platforms need a content uri from the file provider
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(avatar)
                : FileProvider.getUriForFile(getActivity(), "com.zalrebex.elloapp.provider", avatar));

        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        // Besides EXTRA_OUTPUT, the intent carries a size limit and a return-data flag; the result
        // handler reads the image only from currentPhotoPath.
        takePictureIntent.putExtra("return-data", true);
        startActivityForResult(takePictureIntent, resultCode);
    }
    
    private void pickPhoto() {
        // The request code 1946 must match the gallery case in onActivityResult.
        getNavigator().openGalleryFragment(this, GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE, 1946, null);
    }

    
    /**
     * Removes the fixed crop output written by getCropFile, when present.
     */
    private void deleteCroppedFile() {
        File croppedDir = new File(StoragePaths.instance.getTempDirCopy());
        if (croppedDir.exists()) {
            File croppedFile = new File(croppedDir.getPath() + "/cropped");
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
        }
    }

    /**
     * Runs only when a new avatar path is set. The image is saved to the group folder, the avatar
     * cache entry is dropped so loadAvatar reads the new file, the conversation gets the current
     * group, and the cropped temp file is deleted only when avatarChanged is set.
     */
    private void saveGroupAvatar(boolean isCreatingGroup) {
        if (avatarPath != null && !StringUtils.isEmpty(avatarPath)) {
            saveAvatarFromPath(avatarPath);
            AvatarLoader.INSTANCE.invalidateAvatar(zangiGroup.getFiledUid());
            AvatarLoader.INSTANCE.loadAvatar(getContext(), groupImageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            conversation.setZangiGroup(zangiGroup);
            getMessageService().setMuted(conversation, isCreatingGroup);
            if (avatarChanged) deleteCroppedFile();
        }
    }

    /**
     * The trimmed name replaces the label at once and is passed with the conversation to the
     * message service's setDraft.
     */
    private void saveGroupName() {
        String groupName = groupNameEdit.getText().toString().trim();
        groupNameView.setText(groupName);
        getMessageService().setDraft(conversation, groupName);
    }

    /**
     * Three cases: while creating, leave and add rows are hidden and confirm is shown; for an
     * existing group the user belongs to, all three are shown; for a group the user has left, all
     * three are hidden. confirmMenuItem is null until onCreateOptionsMenu, hence the checks.
     */
    private void updateMenuVisibility() {
        if (isCreatingGroup) {
            leaveGroupLayout.setVisibility(View.GONE);
            addGroupMemberLayout.setVisibility(View.GONE);
            if (confirmMenuItem != null) {
                confirmMenuItem.setVisible(true);
            }
        } else {
            if (zangiGroup.containsMember(getIdentityUsername())) {
                leaveGroupLayout.setVisibility(View.VISIBLE);
                addGroupMemberLayout.setVisibility(View.VISIBLE);
                if (confirmMenuItem != null) {
                    confirmMenuItem.setVisible(true);
                }
            } else {
                leaveGroupLayout.setVisibility(View.GONE);
                addGroupMemberLayout.setVisibility(View.GONE);
                if (confirmMenuItem != null) {
                    confirmMenuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * The mute row is shown only for an existing group that still lists the user as a member.
     */
    private void updateMuteVisibility() { 
        if (!isCreatingGroup && zangiGroup.containsMember(getIdentityUsername())) {
            muteLayout.setVisibility(View.VISIBLE);
        } else {
            muteLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is bound before the mode branch below because both branches write to them.
        View view = inflater.inflate(R.layout.group_chat_contacts_info_screen, container, false);

        setHasOptionsMenu(true);
        groupNameView = (TextView) view.findViewById(R.id.group_name);
        groupNameEdit = (EditText) view.findViewById(R.id.group_name_edit);
        memberSizeView = (TextView) view.findViewById(R.id.member_size);
        groupImageView = (ImageView) view.findViewById(R.id.group_image);
        groupImageView.setBackgroundResource(R.drawable.add_contact_background);
        groupImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the full-size viewer when a non-empty avatar.png exists
                // for the group, and the take-or-choose dialog otherwise.
                if (conversation != null) {
                    String groupUid = conversation.getZangiGroup().getFiledUid();

                    String path = StoragePaths.instance.getGroupChatDir() + groupUid + "/avatar.png";
                    File f = new File(path);

                    if (f.exists() && f.length() > 0) {
                        Intent i = new Intent(getActivity(), ProfileImageActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("FiledUid", groupUid);
                        startActivity(i);
                    } else {
                        showAvatarDialog();
                    }
                }
            }
        });
        addGroupMemberLayout = (LinearLayout) view.findViewById(R.id.add_group_member);
        groupContactsLayout = (LinearLayout) view.findViewById(R.id.group_contacts_layout);
        leaveGroupLayout = (LinearLayout) view.findViewById(R.id.leave_group_layout);
        contactListHolder = (LinearLayout) view.findViewById(R.id.contact_list_holder);
        editPhotoView = (TextView) view.findViewById(R.id.edit_photo);
        editPhotoView.setText(R.string.my_account_photo_edit);
        contactsSearchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        membersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        sharedMediaHolder = (LinearLayout) view.findViewById(R.id.shared_media_holder);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        RelativeLayout contactListLayout = (RelativeLayout) view.findViewById(R.id.contact_list_layout);
        singleContactNumberView = (TextView) view.findViewById(R.id.single_contact_number);
        singleMessageContactLayout = (RelativeLayout) view.findViewById(R.id.single_message_contact_layout);
        new ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        muteLayout = (RelativeLayout) view.findViewById(R.id.mute_layout);
        muteTillText = (TextView) view.findViewById(R.id.mute_layout_till_text);

        // The serialized conversation only selects the mode and the id; the stored copy is loaded
        // below.
        conversation = (Conversation) getActivity().getIntent().getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT");
        // The selected contacts are taken and then cleared in the manager so a later screen does
        // not reuse them; creation mode needs this list non-null because its size is read.
        List<ContactNumber> contactsList = ZangiConversationManager.INSTANCE.getSelectedContacts();
        ZangiConversationManager.INSTANCE.setSelectedContacts(null);
        if (conversation != null) {
            // Reloaded by id so the screen works on the stored conversation rather than the
            // serialized snapshot from the intent.
            conversation = getServiceHandler().getConversationById(conversation.getConversationFildId());
            zangiGroup = conversation.getZangiGroup();
            groupNameView.setText(zangiGroup.getFiledName());
            memberSizeView.setText(String.valueOf(zangiGroup.getActualMembers().size()));
            AvatarLoader.INSTANCE.loadAvatar(getContext(), groupImageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            leaveGroupLayout.setOnClickListener(moreOptionsClickListener);
            addGroupMemberLayout.setOnClickListener(addMemberClickListener);
            isCreatingGroup = false;
            updateSharedMediaVisibility();
            // The mute text is filled only when a mute item exists; the row is shown here and
            // updateMuteVisibility may hide it again below.
            MuteItem muteItem = getConversationManager().getMuteItem(conversation);
            if (muteItem != null) {
                setMuteText(muteItem.getType(), muteItem.getMuteUntil(), muteTillText, false);
            }
            muteLayout.setVisibility(View.VISIBLE);
        } else {
            isCreatingGroup = true;
            enterEditMode();
            leaveGroupLayout.setVisibility(View.GONE);
            addGroupMemberLayout.setVisibility(View.GONE);
            sharedMediaHolder.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);
            conversation = new Conversation();
            zangiGroup = new ZangiGroup();
            // The new group starts from the selected contacts with empty name fields; the name is
            // set later by createGroup.
            zangiGroup.createGroupChat(contactsList, "", "", false);
            // The count adds one for the user, so three selected contacts show 4.
            memberSizeView.setText(String.valueOf(contactsList.size() + 1));
            // The new conversation's jid is the group uid, which the receiver later compares
            // against the created room.
            conversation.setConversationJid(zangiGroup.getFiledUid());
            conversation.setZangiGroup(zangiGroup);
            if (conversation != null) {
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }
                conversation.setZangiGroup(zangiGroup);
                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
            }
            Logger.i("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + conversation.getConversationJid());
        }

        // Both calls need zangiGroup, so they run after either branch has set it.
        refreshMembers();
        updateMuteVisibility();

        editPhotoView.setOnClickListener(showAvatarDialogListener);

        singleMessageContactLayout.setOnClickListener(addNumberClickListener);
        contactsSearchEditText.addTextChangedListener(searchTextWatcher);
        // Looks the room up by the broadcast's room id and acts only when it is this group. A
        // newer group object replaces zangiGroup and the member rows are rebuilt; a created
        // broadcast for this conversation's jid closes this screen and opens the chat.
        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID");
                ChatDatabase csdb = getServiceHandler();
                final Conversation msgObject = csdb.getConversation(roomId);
                if (msgObject != null && zangiGroup != null) {
                	if (zangiGroup.getFiledUid().equals(roomId)) {
	                    ZangiGroup updatedZangiGroup = msgObject.getZangiGroup();
	                    if (updatedZangiGroup != null) {
	                        zangiGroup = updatedZangiGroup;
	                        refreshMembers();
	                    }
	                    String action = intent.getAction();
	                    if (action.equals("com.zalrebex.elloapp.GROUP_CHAT_CREATED")
	                            && conversation.getConversationJid().equals(msgObject.getConversationJid())) {
	                        // Animation is turned off before the back press so the switch from
	                        // this screen to the chat shows as one step.
	                        ZangiConversationManager.INSTANCE.setShouldAnimate(false);
	                        getActivity().onBackPressed();
	                        ZangiConversationManager.INSTANCE.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null,false,  false);
	                    }
                	}
                }
            }
        };

        // Assigned here and attached to the confirm item in onCreateOptionsMenu. In creation mode
        // the home screen scrolls to chats and createGroup runs. For an existing group it toggles
        // editing; leaving edit mode saves a changed name, then the avatar, and an empty name
        // keeps the user in edit mode with a message.
        menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                hideKeyboard2(groupNameEdit);
                if (isCreatingGroup) {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().scrollToChatScreen();
                    }
                    createGroup();

                } else {
                    if (isEditingName) {
                        String groupName = groupNameEdit.getText().toString();
                        // This checks the untrimmed length, so a name of only spaces passes here.
                        if (groupName.length() == 0) {
                            showInfoMessage(R.string.set_group_name_text);
                            return true;
                        }
                        if (isNameChanged()) saveGroupName();
                        saveGroupAvatar(false);
                        exitEditMode();
                    } else {
                        enterEditMode();
                    }
                }
                return true;
            }
        };
        
        sharedMediaHolder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (zangiGroup != null && zangiGroup.getFiledUid() != null) {
                    String groupUid = zangiGroup.getFiledUid();
                    // SharedMediaActivity takes an array of ids; here it holds just this group's
                    // uid.
                    String[] data = { groupUid};      
    
                    Intent goSharesMediaIntent = new Intent(getActivity(), SharedMediaActivity.class);
                    goSharesMediaIntent.putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA_KEY, data);
                    startActivity(goSharesMediaIntent);
                }
            }
        });


        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroyView removes all four filters.
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_KICK_USER"));

        // Observers are keyed by this fragment, so the removeObserver call in onDestroyView drops
        // all three.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED, event -> onGroupChanged(event));
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.GROUP_AVATAR_CHANGED, event -> onAvatarChanged(event));

        muteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showMuteDialog(conversation, null);
            }
        });
        // The event is an Intent carrying the mute type and end time; a missing end time reads as
        // 0.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED, event -> {
        	Intent intent = (Intent) event;
        
            setMuteText((MuteItem.MuteType) intent.getSerializableExtra("com.zalrebex.elloapp.MUTE_CHANGED_TYPE"), intent.getLongExtra("com.zalrebex.elloapp.MUTE_CHANGED_TILL_WHEN", 0L), muteTillText, false);
        	return Unit.INSTANCE;
        });
        return view;
    }

    /**
     * Clears both the rows and contactNumbers first so repeated calls do not stack duplicates,
     * then sorts the actual members with ChatMemberComparator and gives each row its index as view
     * id.
     */
    private void refreshMembers() {
        groupContactsLayout.removeAllViews();

        boolean isRtl = RtlUtils.INSTANCE.isRtl();
        contactNumbers.clear();
        List<ChatMember> members = zangiGroup.getActualMembers();
        Collections.sort(members, new ChatMemberComparator());
        for (int i = 0; i < members.size(); i++) {
            ChatMember m = members.get(i);
            LinearLayout contactLayout = createMemberView(m, i, isRtl);
            groupContactsLayout.addView(contactLayout);
        }
    }

    /**
     * Builds one member row and resolves who the member is. A jid containing the user's own name
     * shows you and the user's own image. Otherwise a contact is looked up by the jid's number,
     * then by its first segment; a found contact supplies name, avatar and matching numbers, while
     * an unknown member falls back to profile and cache data.
     */
    private LinearLayout createMemberView(ChatMember member, int id, boolean isRtl) {
        LinearLayout contactContainer = new LinearLayout(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        TextView name = new TextView(getActivity());
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, 0, UiHelper.dpToPx(20), 0);
        ImageView imageView = new ImageView(getActivity());
        ImageView liner = new ImageView(getActivity());
        contactContainer.setId(id);

        String memberJid = member.getMemberJid();
        boolean isOwner = false;

        Contact contactObj = null;
        // The test is contains rather than equals, so any jid holding the user's name counts as
        // the user.
        if (!member.getMemberJid().contains(getIdentityUsername())) {
            ContactNumber number = ZangiEngine.getInstance().getContactService().getContactNumber(memberJid, null);
            if (number != null) contactObj = number.getFirstContact();
            if (contactObj == null) {
                ContactsManagerHelper contactsManagerHelper = ContactsManagerHelper.INSTANCE;
                // Uses the part before the first pipe, so a jid of 12345|x is searched as 12345; a
                // jid with no pipe is used whole.
                contactObj = contactsManagerHelper.findContactByAnyNumber(memberJid.split("\\|")[0]);
            }
        } else isOwner = true;
        contactContainer.setOrientation(LinearLayout.VERTICAL);
        contactContainer.setClickable(true);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        param.gravity = Gravity.CENTER;

        liner.setBackgroundColor(Color.parseColor("#E8E9F0"));

        LinearLayout.LayoutParams checkBoxLayeoutParams = new LinearLayout.LayoutParams(UiHelper.dpToPx(40), UiHelper.dpToPx(40));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_VERTICAL;

        if (isRtl) {
            checkBoxLayeoutParams.setMargins(0, UiHelper.dpToPx(4), UiHelper.dpToPx(20), UiHelper.dpToPx(4));
            nameParams.setMargins(0, 0, UiHelper.dpToPx(12), 0);
        } else {
            nameParams.setMargins(UiHelper.dpToPx(10), 0, 0, 0);
            checkBoxLayeoutParams.setMargins(0, UiHelper.dpToPx(4), UiHelper.dpToPx(12), UiHelper.dpToPx(4));
        }
        name.setLayoutParams(nameParams);

        imageView.setLayoutParams(checkBoxLayeoutParams);
        param.gravity = Gravity.CENTER;

        name.setTextColor(Color.BLACK);
        name.setTextSize(16);

        if (isOwner) {
            name.setText(R.string.you);
            loadProfileImage(imageView);
        } else if (contactObj != null) {
             contactObj.setAddGroup(true);
            String cleanNumber = AppUtils.toPhoneWithPlus(memberJid);
            String zipCode = AppUtils.getIdentityZipCode();
            String nNb = AppUtils.normalizePhoneNumber(cleanNumber, zipCode, false);
            List<ContactNumber> numbers = contactObj.getOnlyZangiNumbersList();
            // Only the contact's numbers whose normalized form equals the member's are added, so a
            // contact with two numbers, one matching, adds one entry.
            for (ContactNumber nb : numbers) {
                String cn = AppUtils.normalizePhoneNumber(nb.getNumber(), zipCode, false);
                if (cn != null && cn.equals(nNb)) {
                    nb.addContactObject(contactObj);
                    contactNumbers.add(nb);
                }
            }
            name.setText(contactObj.getName());

            // The first number must exist; its E.164 form is preferred, then the full number, then
            // a normalized short number, for the avatar key.
            ContactNumber primaryNumber  = contactObj.getContactNumbers().get(0);
            String number;
            if (primaryNumber.getE164Number() != null) {
                number = primaryNumber.getE164Number();
            } else if (primaryNumber.getFullNumber() != null) {
                number = primaryNumber.getFullNumber();
            } else {
                number = AppUtils.normalizePhoneNumber(primaryNumber.getNumber(), zipCode, false);
            }
            AvatarLoader.INSTANCE.loadAvatar(getContext(), imageView, number, contactObj.getName(), false, R.drawable.ic_default_contact_avatar, null);

        } else {
            // An unresolved member is recorded as a bare number built from its jid so the picker
            // still sees it as present.
            contactNumbers.add(createNumberContact(memberJid));
            
            Profile profile = ZangiEngine.getInstance().getProfileService().getProfile(UiHelper.jidToNumber(memberJid));
            String nickName = profile != null ? profile.getDisplayName(): "";
            // Name lookup order is profile display name, then cached nickname, then cached email;
            // an empty result leaves the row text empty.
            if (nickName.isEmpty()) {
                ContactCache cache = ContactCache.INSTANCE;
                ContactNumber number = cache.findNumber(member.getNumber(), member.getMemberEmail());
                if (number != null) {
                    if (number.getNickName() != null && !number.getNickName().isEmpty()) {
                        nickName = number.getNickName();
                    } else if (number.getEmail() != null && !number.getEmail().isEmpty()) {
                        nickName = number.getEmail();
                    }
                }
            }
            // While no name is known, a profile fetch is requested and the row shows empty text.
            if (nickName.isEmpty())
            	ZangiEngine.getInstance().getProfileService().selectProfile(UiHelper.jidToNumber(memberJid));
            name.setText(nickName);
            AvatarLoader.INSTANCE.loadAvatar(getContext(), imageView, UiHelper.jidToNumber(memberJid), null, false, R.drawable.ic_default_contact_avatar, null);            
        }

        layout.addView(imageView);
        layout.addView(name);
        contactContainer.addView(liner);
        contactContainer.addView(layout);

        param.setMargins(UiHelper.dpToPx(11), 0, 0, 0);
        contactContainer.setLayoutParams(param);
        return contactContainer;
    }

    /**
     * Needs a non-blank name, else shows a message and stops. It fixes the name, syncs ids and
     * configuration from the stored conversation, marks the group created, saves any avatar, and
     * updates the conversation. After that it closes the conversation, asks every conversation
     * list to refresh and finishes both host activities.
     */
    private void createGroup() {
        if (groupNameEdit.getText().toString().trim().length() <= 0) {
            showInfoMessage(R.string.set_group_name_text);
        } else {
            zangiGroup.setFiledName(groupNameEdit.getText().toString().trim());

            // The stored conversation of the new group's uid, created with its group row when
            // missing; its ids and configuration are copied onto the group and onto every member.
            conversation = getServiceHandler().getOrCreateConversation(zangiGroup.getFiledUid(), null, true, false);
            if (conversation != null) {
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                zangiGroup.setConfiguration(conversation.getZangiGroup().getConfiguration());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }

                // Read before saveGroupAvatar runs, so it reflects an avatar already in the group
                // folder; a fresh group with no folder gives 0 and skips setAvatarSize.
                long size =  getAvatarSize(zangiGroup);
                if (size > 0) {
                    zangiGroup.setAvatarSize(size);
                    getServiceHandler().isGroupActive(zangiGroup);
                }

                // The created state is added before the group is saved so stored data carries it.
                zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);

                saveGroupAvatar(true);

                getServiceHandler().isGroupActive(zangiGroup);
                
                conversation.setZangiGroup(zangiGroup);
                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
                
                getServiceHandler().isConversationEmpty(conversation);
            }
            Logger.i("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== "+conversation.getConversationJid());
            getMessageService().closeConversation(conversation);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_ALL_CONVERSATIONS, null);
            try {
                // A null reference or instance raises NullPointerException, which is only logged,
                // so creation still completes when either host activity is gone.
                EmptyActivity.Companion.getInstanceReference().get().finish();
            } catch (NullPointerException e) {
                Logger.i(TAG, e.toString());
            }

            try {
                BaseFragmentActivity.sInstance.finish();
            } catch (NullPointerException e) {
                Logger.i(TAG, e.toString());
            }
        }
    }

    /**
     * Builds a small chip of avatar over name for a typed number in the members strip, with 3dp
     * side margins and a 40dp square image.
     */
    private LinearLayout createContactView(Contact contact, int id) {

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setId(id);
        ll.setClickable(true);
        ll.setOrientation(LinearLayout.VERTICAL);

        ImageView img = new ImageView(getActivity());
        TextView txt = new TextView(getActivity());
        txt.setTextSize(12);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        param.setMargins(UiHelper.dpToPx(3), 0, UiHelper.dpToPx(3), 0);

        RelativeLayout.LayoutParams ll1 = new RelativeLayout.LayoutParams(UiHelper.dpToPx(40), UiHelper.dpToPx(40));

        txt.setText(contact.getName());
        AvatarLoader.INSTANCE.loadAvatar(getContext(), img, contact.getDisplayNumber(), contact.getName(), false, R.drawable.ic_default_contact_avatar, null);
        img.setLayoutParams(ll1);
        ll.addView(img);
        ll.addView(txt);
        ll.setLayoutParams(param);
        return ll;
    }

    /**
     * The given string becomes both the short and full number of a bare ContactNumber with no
     * contact attached.
     */
    private ContactNumber createNumberContact(String displayName) {
        ContactNumber cn = new ContactNumber();
        cn.setNumber(displayName);
        cn.setFullNumber(displayName);

        return cn;
    }

    MenuItem.OnMenuItemClickListener menuItemClickListener;

   
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit and leave items of the shared menu are always hidden here; only the confirm
        // item is used, and updateMenuVisibility may hide it too.
        inflater.inflate(R.menu.group_member_menu, menu);
        confirmMenuItem = menu.findItem(R.id.confirm_button).setVisible(true);
        menu.findItem(R.id.edit_contact_button).setVisible(false);
        menu.findItem(R.id.leaveGroup_button).setVisible(false);
        // In edit mode the confirm item shows the confirm icon at once, since enterEditMode may
        // have run before the menu existed.
        if (isEditingName) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }
        confirmMenuItem.setOnMenuItemClickListener(menuItemClickListener);
        updateMenuVisibility();

        super.onCreateOptionsMenu(menu, inflater);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Confirm adds each typed number through addMemberFromInput, then finishes editing; since
        // addMemberFromInput also calls finishEditing, n numbers run it n plus one times. Home
        // goes back unless unsaved.
        switch (item.getItemId()) {
            case R.id.confirm_button:
                for (int i = 0; i < addedNumbers.size(); i++) {
                    String number = addedNumbers.get(i);
                    addMemberFromInput(number);
                }
                finishEditing();
                break;
            case android.R.id.home:
            	goBackIfNotSaved();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Normalizes the number, drops its plus prefix and builds a member with the group's default
     * role, or ADMIN when no group is set, tagged with the group's uid and id; that member is
     * passed with the conversation to the messaging service. An unparsable number shows
     * invalid_number. finishEditing runs in both cases.
     */
    private void addMemberFromInput(String number) {
        number = normalizeNumber(number);
        if (number != null) {
            number = AppUtils.stripPlusPrefix(number, AppUtils.getIdentityZipCode());
             MemberRole memberRole = MemberRole.ADMIN;
             if (this.zangiGroup != null) {
            	 memberRole = this.zangiGroup.getDefaultMemberRole();
             }
             
            ChatMember member = new ChatMember(number, memberRole);
            member.setGroupUid(zangiGroup.getFiledUid());
            member.setGroupId(zangiGroup.getFiledId());
            ZangiEngine.getInstance().getMessagingService().removeMember2(conversation, member, true);
        } else {
            showInfoMessage(R.string.invalid_number);
        }
        finishEditing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView; a recreated view registers again, so each
        // view lifetime has one set.
        getActivity().unregisterReceiver(groupChatReceiver);
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Only an existing group has its mute expiry watched while shown. The onResume counterpart
        // uses the same condition, so the watch is started and stopped in pairs.
        if (!isCreatingGroup) {
            getConversationManager().clearMuteItems();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isCreatingGroup) {
            getConversationManager().removeMute(conversation);
        }
    }

    /**
     * Clears avatarPath so an earlier unconfirmed crop is not saved. The name is copied into the
     * editor and selected, so typing replaces it, then the keyboard opens.
     */
    private void enterEditMode() {
        isEditingName = true;
        avatarPath = null;
        groupNameView.setVisibility(View.GONE);
        
        groupNameEdit.setVisibility(View.VISIBLE);
        groupNameEdit.setText(groupNameView.getText());
        groupNameEdit.requestFocus();
        groupNameEdit.selectAll();

        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }
        showKeyboardFor(groupNameEdit);
    }

    /**
     * Restores the name label, hides the edit photo label and deletes the temp camera capture so
     * it is not reused in a later edit.
     */
    private void exitEditMode() {
        isEditingName = false;

        groupNameView.setVisibility(View.VISIBLE);
        editPhotoView.setVisibility(View.INVISIBLE);
        groupNameEdit.setVisibility(View.GONE);
        hideKeyboard2(groupNameEdit);

        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.edit_profile);
        }

        File tmp = new File(StoragePaths.instance.getGroupChatDir() + "temp");
        if (tmp.exists()) {
            File avatar = new File(tmp.getPath() + "/avatar.png");
            if (avatar.exists()) {
                avatar.delete();
            }
        }
    }
    /**
     * Option order must match onAvatarDialogChoice. The width is applied after show because the
     * dialog window gets its size only once shown.
     */
    private void showAvatarDialog() {

        AlertDialog.Builder builder = AlertDialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);

        CharSequence options[] = new CharSequence[] {
                getString(R.string.take_photo),
                getString(R.string.choose_photo)
        };

        builder.setItems(options, (dialog, which) -> {
            onAvatarDialogChoice(dialog, which);
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.applyDialogStyle(dialog);
    }

	/**
	 * The own avatar file is decoded only when the current profile has a non-empty image and the
	 * profile service's setBooleanField call returns true; a failed decode or any other case shows
	 * the default avatar.
	 */
	private void loadProfileImage(ImageView image) {
        String path = NotificationHelper.getInstance().getProfileService().getAvatarPath(getIdentityUsername());
        Profile profile = ZangiEngine.getInstance().getProfileService().getCurrentProfile();
        if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty() && ZangiEngine.getInstance().getProfileService().setBooleanField(getIdentityUsername(), true)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = 160;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                image.setImageBitmap(FileUtils.getCircleBitmap(bitmap, 0));
            } else {
                image.setImageResource(R.drawable.ic_default_contact_avatar);
            }
        } else {
            image.setImageResource(R.drawable.ic_default_contact_avatar);
        }
    }

    /**
     * Shows the name of the current zangiGroup; the event payload is not read.
     */
    private Unit onGroupChanged(Object noti) {
        groupNameView.setText(zangiGroup.getFiledName());
        return Unit.INSTANCE;
    }

    /**
     * Drops the cached avatar first so loadAvatar reads the new file instead of the old bitmap.
     */
    private Unit onAvatarChanged(Object noti) {
        AvatarLoader.INSTANCE.invalidateAvatar(zangiGroup.getFiledUid());
        AvatarLoader.INSTANCE.loadAvatar(getContext(), groupImageView, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
        return Unit.INSTANCE;
    }

    /**
     * The source path is passed along so saveAvatar also copies the original file into the group
     * folder.
     */
    private void saveAvatarFromPath(String imagePath) {
        Bitmap groupAvatarBitmap = loadThumbnail(imagePath);
        saveAvatar(zangiGroup, groupAvatarBitmap, imagePath);
    }
    
    /**
     * Decodes a sampled bitmap near 250 by 250, rotates it by the file's EXIF orientation, then
     * center-crops to exactly 250 by 250, recycling the rotated input. A non-numeric orientation
     * string makes parseInt throw NumberFormatException.
     */
    private Bitmap loadThumbnail(String imagePath) {
    	Bitmap bitmap = FileUtils.decodeSampledFile(imagePath, 250, 250);
        // rotate to the image orientation before cutting the square thumbnail
        Bitmap rotated = ProfileService.rotateBitmap(bitmap, Integer.parseInt(ProfileService.readExifOrientation(imagePath)));
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(rotated, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return thumbnail;
    }
    /**
     * Set by onCropResult and read by saveGroupAvatar to decide whether the cropped temp file is
     * deleted.
     */
    boolean avatarChanged = false;

    /**
     * A timed mute reads "till <time>", with a "tomorrow" prefix when it ends on another day; a
     * lasting mute reads on, or off when isOff; any other type leaves the text empty.
     */
    private void setMuteText(MuteItem.MuteType type, long muteUntil, TextView textView, boolean isOff) {
        String text = "";
        switch (type) {
            case MUTED_15_MIN:
            case MUTED_60_MIN:
            case MUTED_8_HRS:
            case MUTED_24_HRS:
                java.util.Calendar until = java.util.Calendar.getInstance();
                until.setTimeInMillis(muteUntil);
                String time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, java.util.Locale.getDefault()).format(until.getTime());
                // Only the day of the year is compared, so a 15-minute mute started at 23:50 ends
                // at 00:05 and reads with the tomorrow prefix.
                if (until.get(java.util.Calendar.DAY_OF_YEAR) != java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)) {
                    time = getString(R.string.mute_till_tomorrow_text) + " " + time;
                }
                text = String.format(getString(R.string.mute_till_text), time);
                break;
            case MUTED_FOREVER:
                text = getString(isOff ? R.string.off : R.string.on);
                break;
            default:
                break;
        }
        textView.setText(text);
    }

    private void onGalleryPermission(ArrayList<android.util.Pair<String, Boolean>> permissions, boolean areAllRequestedPermissionsGranted) {
        // Only a full grant opens the gallery; a denial does nothing.
        if (areAllRequestedPermissionsGranted){
            pickPhoto();
        }
    }

    private void onCameraPermission(ArrayList<android.util.Pair<String, Boolean>> permissions, boolean areAllRequestedPermissionsGranted) {
        // Only a full grant opens the camera; a denial does nothing.
        if (areAllRequestedPermissionsGranted){
            takePhoto();
        }
    }
    /**
     * Opens the contacts picker in group-info mode for this conversation, seeded with
     * contactNumbers, replacing the main layout with a back stack entry so back returns here.
     */
    private void openMembersPicker() { 
        
        ContactsTabFragment contactsFragment = new ContactsTabFragment();
        contactsFragment.setScreenArgs(ContactsTabFragment.ContactsScreenType.GROUP_INFO, conversation);
        contactsFragment.addZangiNumbers(contactNumbers);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.main_layout_general, contactsFragment);
        transaction.addToBackStack("");
        transaction.commit();
    }

    private void onAddMemberClicked(View view) {
        // The picker opens through the callback, which checkContactsAccess runs once access is
        // available.
        ContactsSyncService.INSTANCE.checkContactsAccess(true, () -> openMembersPickerFromKotlin());
    }


    /**
     * Adapts openMembersPicker to the Kotlin function type that checkContactsAccess expects.
     */
    private Unit openMembersPickerFromKotlin() {
        openMembersPicker();
        return null;
    }
}
