/*
 * Runs file operations against a connected camera: listing its files, deleting them, fetching
 * thumbnails, screennails and detail records, and downloading a file into phone storage, stitching
 * it when the camera marks it for that. Each public method first checks its arguments locally. It
 * then goes through checkPrecondition, which reads the SD card state and asks the camera to switch
 * operation mode before the real command is sent through mConnectionManager. Results and errors
 * come back only through ResponseListener callbacks. Listing keeps its paging values in fields
 * shared by getFileList, getFolderInformation and getFileListInformation. Copy and preview
 * download over HTTP to a temporary file, hold StateManager in COPYING while they work, and clear
 * their power-off blockers at the end.
 */
package com.samsung.android.sdk.gear360.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;

import com.samsung.android.meta360.VideoMetaUtil;
import com.samsung.android.meta360.XmpUtil;
import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.ResponseListener.ErrorCode;
import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.CommonInformation;
import com.samsung.android.sdk.gear360.core.data.FileItemData;
import com.samsung.android.sdk.gear360.core.data.FileListData;
import com.samsung.android.sdk.gear360.core.data.Gear360FileDetailInfo;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.state.FileControlState;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.core.state.StateManager;
import com.samsung.android.sdk.gear360.core.stitching.filecopy.FileStitch;
import com.samsung.android.sdk.gear360.device.data.FileDetailInformation;
import com.samsung.android.sdk.gear360.device.data.FileInformation;
import com.samsung.android.sdk.gear360.device.data.FileListInformation;
import com.samsung.android.sdk.gear360.device.data.FileType;
import com.samsung.android.sdk.gear360.util.Debug;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager {

    /**
     * Log tag for every Debug call in this class.
     */
    static final String TAG = FileManager.class.getSimpleName();

    /**
     * Camera status codes that sendFileIdSearchFailedResponse folds into ErrorCode.FILE_NOT_FOUND
     * together with FILE_NOT_FOUND and FILE_SEARCH_ERROR, so callers see one "invalid ID" error
     * for all three.
     */
    private static final int NO_SUCH_OBJECT             = 701;
    private static final int FILE_SEARCH_ERROR          = 501;
    private static final int FILE_NOT_FOUND             = 891;
    /**
     * Compared with the HTTP response code in getImage, requestCopyFile and requestPreviewImage; a
     * match is reported as ErrorCode.FILE_CORRUPTED and the body is not downloaded.
     */
    private static final int FILE_CORRUPTED             = 890;

    /**
     * Output size passed to FileStitch.stitchImage for copied and previewed images; the width is
     * exactly twice the height (5472 = 2 × 2736).
     */
    private static final int IMAGE_WIDTH  = 5472;
    private static final int IMAGE_HEIGHT = 2736;

    /**
     * Whole-string format that checkIdFormat enforces: one or two digits, a literal dollar sign,
     * then one to five digits. For example "7$1234" passes, while "123$4" and "7$1234.jpg" fail.
     */
    private static final String ID_PATTERN              = "[0-9]{1,2}\\$[0-9]{1,5}";
    private static final String IMAGE_FILE_EXTENSION    = ".jpg";
    private static final String VIDEO_FILE_EXTENSION    = ".mp4";
    /**
     * Appended to the id by getLatestThumbnail(listener, id), so "abc" is fetched as "abc_TH".
     */
    private static final String LATEST_THUMBNAIL_POSTFIX            = "_TH";

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. isMemoryFull reports full when free external storage is
     * below this value.
     */
    private static final long LOW_MEMORY_THRESHOLD = 10 * 1024 * 1024;

    /**
     * Upper bound for requestNumber in getFileList and for the id count in deleteFileList; 100 is
     * accepted and 101 is rejected.
     */
    private static final int MAXIMUM_OPERABLE_COUNT_PER_API = 100;

    /**
     * 32 KiB buffers getImage's stream, 512 KiB wraps the download in getOriginalFile, and 64 KiB
     * is the chunk read per loop by both copy helpers.
     */
    private static final int IO_BUFFER_SIZE             = 32 * 1024;
    private static final int INPUT_BUFFER_SIZE          = 512 * 1024;
    private static final int INPUT_BYTE_SIZE            = 64 * 1024;
    /**
     * 60,000 ms read timeout set on the copy and preview connections; getImage sets none.
     */
    private static final int READ_TIME_OUT              = 60 * 1000;

    private final Context mContext;
    final com.samsung.android.sdk.gear360.core.connection.ConnectionManager mConnectionManager;
    final CommandFactory mCommandFactory;

    /**
     * Listener of the list request in flight. Each getFileList call overwrites it, so a second
     * call before the first finishes sends both results to the newer listener.
     */
    private ResponseListener<FileListInformation> mFileBrowseListener;

    /**
     * Holds the FILE_COPY and IMAGE_PREVIEW blockers that requestCopyFile and requestPreviewImage
     * clear when they end, then updates the power-off timer.
     */
    final PowerOffTimeCheck mPowerOffTimeCheck;

    /**
     * Folder id returned by getFolderInformation and passed with the next list request by
     * getFileListInformation.
     */
    private String containerId;

    /**
     * Paging state copied from getFileList's arguments and from the camera's reply. It is read
     * later on a callback path, not passed along.
     */
    private int mRequestNumber;
    private int mStartIndex;
    private int mReturnedCount;
    private int mTotalCount;
    /**
     * Accumulates FileInformation entries from each list reply and is handed to
     * mFileListInformation as the result list.
     */
    private List<FileInformation> mFileInformationList;
    private FileListInformation mFileListInformation;
    private CommonInformation mCommonInformation;

    /**
     * Tracks operation mode and file-control state. It is null-checked in most places but
     * dereferenced directly in requestCopyFile and requestPreviewImage.
     */
    final StateManager mStateManager;

    /**
     * Stores the collaborators, creates empty list holders, and puts the file-control state into
     * IDLE through initializeState.
     */
    protected FileManager(Context context, com.samsung.android.sdk.gear360.core.connection.ConnectionManager connectionManager, CommandFactory commandFactory, CommonInformation commonInformation, StateManager stateManager, PowerOffTimeCheck powerOffTimeCheck){
        mContext = context;
        mConnectionManager = connectionManager;
        mCommandFactory = commandFactory;
        mStateManager = stateManager;
        mPowerOffTimeCheck = powerOffTimeCheck;
        mFileInformationList = new ArrayList<>();
        mFileListInformation = new FileListInformation();
        mCommonInformation = commonInformation;
        initializeState();
    }

    /**
     * Skipped when no StateManager was supplied, so the manager still works without one.
     */
    private void initializeState() {
        if (mStateManager != null) {
            mStateManager.setFileControlState(FileControlState.IDLE);
        }
    }

    /**
     * Checks the SD card state and switches the camera to the requested operation mode.
     */
    private void checkPrecondition(ResponseListener<Void> listener, OperationState targetState, boolean doTrueCase) {
        // Asks the camera for its card state, then on SD_CARD calls changeOperationMode with
        // targetState. NO_SD_CARD and SD_CARD_ERROR are reported as the matching ErrorCode without
        // any mode change. The listener's onSucceed runs only after the mode change succeeds, so
        // callers put their real command in it.
        getCardState(new ResponseListener<RemainingStorageInformation.CardState>() {

            @Override
            public void onSucceed(final RemainingStorageInformation.CardState state) {
                if (state.equals(RemainingStorageInformation.CardState.SD_CARD)) {
                    changeOperationMode(listener, targetState);
                } else if (state.equals(RemainingStorageInformation.CardState.NO_SD_CARD)) {
                    Debug.error(TAG, "Couldn't use camera due to No SD card");
                    if (listener != null) {
                        listener.onFailed(ErrorCode.NO_SD_CARD, "No SD card");
                    }
                    return;
                } else if (state.equals(RemainingStorageInformation.CardState.SD_CARD_ERROR)) {
                    Debug.error(TAG, "Couldn't use camera due to SD card Error");
                    if (listener != null) {
                        listener.onFailed(ErrorCode.SD_CARD_ERROR, "SD card error");
                    }
                    return;
                }
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Sends the remaining-storage request and passes only its CardState to the listener. A null
     * reply becomes RESPONSE_INVALID, and a transport failure status is converted with
     * ErrorCode.convertFrom.
     */
    private void getCardState(final ResponseListener<RemainingStorageInformation.CardState> listener) {
        mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA, new CommandListener<RemainingStorageInformation>() {

            @Override
            public void onFailed(int status, String reason) {
                Debug.error(TAG, "Failed to getCardStatus()");
                if (listener != null) {
                    listener.onFailed(ErrorCode.convertFrom(status), reason);
                }
            }

            @Override
            public void onDataReceived(final RemainingStorageInformation remaingStorageInformation) {
                if (remaingStorageInformation == null) {
                    Debug.error(TAG, "RemainingStorageInformation is null");
                    if (listener != null) {
                        listener.onFailed(ErrorCode.RESPONSE_INVALID, "RemainingStorageInformation is null");
                    }
                    return;
                }

                Debug.info(TAG, "Success to getCardState() " + remaingStorageInformation.getCardState());
                if (listener != null) {
                    listener.onSucceed(remaingStorageInformation.getCardState());
                }
            }
        }));
    }

    /**
     * Maps the public OperationState (ML, RVF, HOME) onto the core CHANGE_TO_* value sent with the
     * request. Any other state fails at once with REQUEST_INVALID and sends nothing.
     */
    final void changeOperationMode(final ResponseListener<Void> listener, OperationState targetState) {
        final com.samsung.android.sdk.gear360.core.data.OperationState wantedOperationState;
        if (targetState.equals(OperationState.ML)) {
            wantedOperationState = com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_ML;
        } else if (targetState.equals(OperationState.RVF)) {
            wantedOperationState = com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_RVF;
        } else if (targetState.equals(OperationState.HOME)) {
            wantedOperationState = com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_HOME;
        } else {
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "invalid operationState");
            }
            return;
        }

        // The camera answers with an integer: 0 means the mode changed and onSucceed(null) is
        // called, 1 becomes STATE_IMPROPER, and 2 becomes STATE_STORAGE_INACCESSIBLE.
        mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA, new CommandListener<Integer>() {
            @Override
            public void onFailed(int status, String reason) {
                Debug.error(TAG, "changeOperationMode fail, onError code : " + status + " , message : " + reason);
                if (listener != null) {
                    listener.onFailed(ErrorCode.convertFrom(status), reason);
                }
            }

            @Override
            public void onDataReceived(Integer statusValue) {
                if (statusValue == 0) {
                    Debug.debug(TAG, "success to change operationState : " + wantedOperationState);
                    if (listener != null) {
                        listener.onSucceed(null);
                    }
                } else if (statusValue == 1) {
                    Debug.error(TAG, "couldn't change operationState to " + wantedOperationState + " under current state");
                    if (listener != null) {
                        listener.onFailed(ErrorCode.STATE_IMPROPER, "invalid state");
                    }
                } else if (statusValue == 2) {
                    Debug.error(TAG, "couldn't change operationState to " + wantedOperationState + " because content is inaccessible");
                    if (listener != null) {
                        listener.onFailed(ErrorCode.STATE_STORAGE_INACCESSIBLE, "can't create temp storage");
                    }
                }
            }
        }, wantedOperationState));
    }

    /**
     * Return file search result to ResponseListener
     * @param listener Listener for receiving command result(success or failure)
     * @param startIndex the file position in the folder to start returning list
     * @param requestNumber the number of entries to be returned
     */
    public void getFileList(ResponseListener<FileListInformation> listener, int startIndex, final int requestNumber) {

        // Limits are checked in this order: count above 100, count below 1, then negative start
        // index. A request of (startIndex 0, requestNumber 100) passes, and (0, 101) fails on the
        // first check before the others are looked at.
        if (requestNumber > MAXIMUM_OPERABLE_COUNT_PER_API) {
            Debug.error(TAG, "maximum count per api call is : " + MAXIMUM_OPERABLE_COUNT_PER_API);
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Exceed maximum operable count : " + MAXIMUM_OPERABLE_COUNT_PER_API);
            }
            return;
        } else if (requestNumber <= 0) {
            Debug.error(TAG, "Requested count is less then 1");
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "invalid request count : " + requestNumber);
            }
            return;
        } else if (startIndex < 0) {
            Debug.error(TAG, "Start index is less then 0");
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "invalid start index : " + startIndex);
            }
            return;
        }

        // HOME is the fallback when no StateManager exists. The value is only logged and passed to
        // checkPrecondition.
        OperationState operationState = OperationState.HOME;
        if (mStateManager != null) {
            operationState = mStateManager.getOperationState();
            Debug.debug(TAG, "getOperationState : " + operationState);
        }


        // These fields must be set before checkPrecondition. The folder and list requests that
        // follow read them instead of taking parameters.
        mFileBrowseListener = listener;
        mStartIndex = startIndex;
        mRequestNumber = requestNumber;

        Debug.debug(TAG, "getFileList");
        // On success the chain continues as getFolderInformation, then getFileListInformation.
        // Only the last step calls mFileBrowseListener.onSucceed.
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                getFolderInformation();
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.error(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if (mFileBrowseListener != null){
                    mFileBrowseListener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, !operationState.equals(OperationState.ML));
    }

    /**
     * Request the folder information, then the file list of that folder
     */

    private void getFolderInformation() {
        // First step of a listing. It fetches the folder id the camera browses and only then
        // requests the file entries for that folder.
        mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.FILE_FOLDER_BROWSE_REQUEST_PHONE_CAMERA, new CommandListener<String>() {

            @Override
            public void onFailed(int status, String reason) {
                Debug.debug(TAG, "onError code : "+ status + " , message : " +reason);
                if (mFileBrowseListener != null){
                    mFileBrowseListener.onFailed(ErrorCode.convertFrom(status), reason);
                }
            }

            @Override
            public void onDataReceived(String resultsString) {
                // Saved for getFileListInformation, which sends it as the container argument of
                // the list request.
                containerId = resultsString;
                // Clears the result list from the previous listing before the new page is
                // requested, so entries from an earlier page are not returned again.
                if (mFileListInformation != null && mFileListInformation.getFileInformationList() != null) {
                    mFileListInformation.getFileInformationList().clear();
                }

                getFileListInformation();
            }
        }));
    }

    /**
     * Second step of a listing. It requests requestNumber entries starting at startIndex inside
     * containerId, then converts each FileItemData to FileInformation.
     */
    private void getFileListInformation() {
        Debug.debug(TAG, "getFileListInformation mStartIndex : " + mStartIndex + " , mRequestNumber : " + mRequestNumber);
        mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.FILE_LIST_BROWSE_REQUEST_PHONE_CAMERA, new CommandListener<FileListData>() {

            @Override
            public void onDataReceived(final FileListData receivedResult) {
                for( FileItemData item : receivedResult.getFileItemList()) {
                    FileInformation fileInformation = new FileInformation();
                    fileInformation.setId(item.getId());
                    fileInformation.setTitle(item.getTitle());
                    fileInformation.setDate(item.getDate());
                    fileInformation.setSize(item.getSize());

                    // Type is chosen from the file name only: a name ending in ".mp4"
                    // (case-insensitive) is VIDEO, and anything else, including names with no
                    // extension, is IMAGE.
                    if (item.getFileName().toLowerCase(Locale.getDefault()).endsWith(VIDEO_FILE_EXTENSION)) {
                        fileInformation.setType(FileType.VIDEO);
                    } else {
                        fileInformation.setType(FileType.IMAGE);
                    }

                    mFileInformationList.add(fileInformation);
                }

                // totalCount is the folder's full size and returnedCount is the size of this page.
                // For example, start 0 and request 20 in a folder of 45 may return 20 of 45.
                mTotalCount = receivedResult.getTotalCount();
                mReturnedCount = receivedResult.getReturnedCount();
                Debug.info(TAG, "all requested items Read");

                mFileListInformation.setTotalCount(mTotalCount);
                mFileListInformation.setReturnedCount(mReturnedCount);
                mFileListInformation.setStartIndex(mStartIndex);
                mFileListInformation.setFileInformationList(mFileInformationList);
                if (mFileBrowseListener != null) {
                    mFileBrowseListener.onSucceed(mFileListInformation);
                }
            }

            @Override
            public void onFailed(int status, String reason) {
                Debug.error(TAG, "onError code : "+ status + " , message : " +reason);
                if (mFileBrowseListener != null){
                    mFileBrowseListener.onFailed(ErrorCode.convertFrom(status), reason);
                }
            }
        }, mStartIndex, mRequestNumber, containerId));
    }

    /**
     * Delete multiple file(s) in the phone camera with the list of ID(s) of the file(s) to be deleted
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param ids List of ID in FileInformationList
     */
    public void deleteFileList(ResponseListener<Void> listener, final List<String> ids) {
        // The list must be non-empty and every id must match ID_PATTERN; the first bad id stops
        // the call. Only after that is the count checked against 100, and the list is sent
        // unchanged with the multiple-delete command.
        if (ids == null || ids.isEmpty()) {
            Debug.error(TAG, "requested id list is empty");
            if(listener != null){
                listener.onFailed(ErrorCode.REQUEST_INVALID, "empty id list");
            }
            return;
        }

        for (String id : ids) {
            if (!checkIdFormat(id)) {
                Debug.error(TAG, "request id format is invalid : " + id);
                if(listener != null){
                    listener.onFailed(ErrorCode.REQUEST_INVALID, "request id format is invalid : "+id);
                }
                return;
            }
        }
        final int deleteSize =  ids.size();
        if (deleteSize > MAXIMUM_OPERABLE_COUNT_PER_API) {
            Debug.error(TAG, "maximum count per api call is : " + MAXIMUM_OPERABLE_COUNT_PER_API);
            if (listener != null) {
                listener.onFailed(ErrorCode.REQUEST_INVALID, "Exceed maximum operable count : " + MAXIMUM_OPERABLE_COUNT_PER_API);
            }
            return;
        }


        Debug.debug(TAG, "deleteFileList");
        // The delete command is built only inside onSucceed, so nothing is deleted unless the card
        // is present and the mode switch to ML succeeded.
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.FILE_MULTIPLE_DELETE_REQUEST_PHONE_CAMERA, new CommandListener<Void>() {

                    @Override
                    public void onDataReceived(final Void resultsString) {
                        Debug.debug(TAG, "Succeed to delete file : "+deleteSize);
                        if(listener != null){
                            listener.onSucceed(null);
                        }
                    }

                    @Override
                    public void onFailed(int status, String reason) {
                        Debug.debug(TAG, "Failed to delete file : "+deleteSize);
                        if(listener != null){
                            listener.onFailed(ErrorCode.convertFrom(status), reason);
                        }
                    }
                }, ids));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.error(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Delete all the file(s) in the phone camera
     *
     * @param listener Listener for receiving command result(success or failure)
     */
    public void deleteAllFileList(final ResponseListener<Void> listener) {
        // Takes no arguments to check, so it goes straight to the card check and the ML mode
        // change before sending the delete-all command.
        Debug.debug(TAG, "deleteAllFileList");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.FILE_ALL_DELETE_REQUEST_PHONE_CAMERA, new CommandListener<Void>() {

                    @Override
                    public void onDataReceived(final Void resultsString) {
                        Debug.debug(TAG, "Success to delete all file");
                        if(listener != null){
                            listener.onSucceed(null);
                        }
                    }

                    @Override
                    public void onFailed(int status, String reason) {
                        Debug.debug(TAG, "Failed to delete all file");
                        if(listener != null){
                            listener.onFailed(ErrorCode.convertFrom(status), reason);
                        }
                    }
                }));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Copy thumbnail data for the file(s) requested and return it to ResponseListener
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param id ID of FileInformation matched thumbnail id
     */
    public void getThumbnail(ResponseListener<byte[]> listener, final String id) {
        // Rejects a null, empty or badly formatted id before any camera traffic. The command
        // failure path goes through sendFileIdSearchFailedResponse so unknown ids come back as
        // FILE_NOT_FOUND.
        if (!checkIdAvailability(listener, id)) {
            return;
        }

        Debug.debug(TAG, "getThumbnail");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.THUMBNAIL_COPY_REQUEST_PHONE_CAMERA, new CommandListener<byte[]>() {

                    @Override
                    public void onDataReceived(final byte[] resultsString) {
                        if(listener != null){
                            listener.onSucceed(resultsString);
                        }
                    }

                    @Override
                    public void onFailed(int status, String reason) {
                        sendFileIdSearchFailedResponse(listener, status, reason, id);
                    }
                }, id));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Copy screennail data for the file requested and return it to ResponseListener
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param id ID of FileInformation matched screennail id
     */
    public void getScreennail(ResponseListener<byte[]> listener, final String id) {
        // Same flow as getThumbnail but sends SCREENNAIL_COPY_REQUEST, and the listener gets the
        // raw bytes of the reply.
        if (!checkIdAvailability(listener, id)) {
            return;
        }

        Debug.debug(TAG, "getScreennail");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.SCREENNAIL_COPY_REQUEST_PHONE_CAMERA, new CommandListener<byte[]>() {

                    @Override
                    public void onDataReceived(final byte[] resultsString) {
                        if(listener != null){
                            listener.onSucceed(resultsString);
                        }
                    }

                    @Override
                    public void onFailed(int status, String reason) {
                        sendFileIdSearchFailedResponse(listener, status, reason, id);
                    }
                }, id));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Copy a latest thumbnail data for the file(s) and return it to ResponseListener
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param id ID of FileInformation matched latest thumbnail id
     */
    final void getLatestThumbnail(ResponseListener<byte[]> listener, final String id) {
        // Skips checkPrecondition and the id format check. The id plus "_TH" is fetched directly
        // as a URL by getImage.
        getImage(listener, id + LATEST_THUMBNAIL_POSTFIX);
    }

    /**
     * Downloads dataUrl on a new thread, so every listener callback runs on that thread, not the
     * caller's. When listener is null the response code is still read but the body is never
     * opened.
     */
    final void getImage(final ResponseListener<byte[]> listener, final String dataUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream inputStream = null;
                HttpURLConnection httpConnection = null;
                try {
                    URL url;
                    Debug.debug(TAG, "getImage, dataUrl : " + dataUrl);
                    url = new URL(dataUrl);
                    httpConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

                    // The response code is read before the stream is opened. A response code of
                    // 890 is reported as FILE_CORRUPTED and the body is left unread.
                    int responseCode = httpConnection.getResponseCode();
                    Debug.debug(TAG, "getBitmapFromStream, responseCode: " + responseCode);

                    if (responseCode == FILE_CORRUPTED) {
                        Debug.error(TAG, "requested file is corrupted");
                        if(listener != null){
                            listener.onFailed(ErrorCode.FILE_CORRUPTED, "requested file is corrupted");
                        }
                    } else if(listener != null) {
                        // The whole body is collected in memory by inputStreamToByteArray. A null
                        // return there means a read failed partway.
                        inputStream = new BufferedInputStream(httpConnection.getInputStream(), IO_BUFFER_SIZE);
                        byte[] result = inputStreamToByteArray(inputStream);
                        if(result == null){
                            listener.onFailed(ErrorCode.RESPONSE_INVALID, "requested file size is invalid");
                            return;
                        }
                        listener.onSucceed(result);
                    }

                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    if(listener != null){
                        listener.onFailed(ErrorCode.FILE_NOT_FOUND, "FileNotFoundException");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(listener != null){
                        listener.onFailed(ErrorCode.UNKNOWN, e.getMessage());
                    }
                } finally {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Listener for previewImage. onProgressUpdated receives 0, 70 and 100 around image stitching,
     * and is not called when no stitching is needed.
     */
    public interface LoadResponseListener<T> extends ResponseListener<T> {
        public void onProgressUpdated(int progress);
    }

    /**
     * Load a preview image of the requested file and return it to LoadResponseListener
     *
     * @param listener Listener for receiving command result(success or failure)
     */
    public void previewImage(LoadResponseListener<byte[]> listener, final String id) {
        // Validates the id, then after the card check and ML mode change runs requestPreviewImage
        // on the callback path. Callbacks arrive from that synchronized method.
        if (!checkIdAvailability(listener, id)) {
            return;
        }

        Debug.debug(TAG, "previewImage");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                requestPreviewImage(listener, id);
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Copy a latest thumbnail data for the file(s) and return it to ResponseListener
     *
     * @param listener Listener for receiving command result(success or failure)
     */
    public void getLatestThumbnail(ResponseListener<byte[]> listener) {
        // Uses RVF as the target mode rather than ML, unlike the other camera requests here. The
        // command takes no id and returns the newest thumbnail bytes.
        Debug.debug(TAG, "getLatestThumbnail");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.LATEST_THUMBNAIL_COPY_REQUEST_PHONE_CAMERA, new CommandListener<byte[]>() {

                    @Override
                    public void onDataReceived(final byte[] resultsString) {
                        if(listener != null){
                            listener.onSucceed(resultsString);
                        }
                    }

                    @Override
                    public void onFailed(int status, String reason) {
                        Debug.error(TAG, "onError code : " + status + " , message : " + reason);
                        if(listener != null){
                            listener.onFailed(ErrorCode.convertFrom(status), reason);
                        }
                    }
                }));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.RVF, false);
    }

    /**
     * Reads the stream to its end in 64 KiB chunks and returns all bytes. If any read throws, it
     * returns null, which callers report as RESPONSE_INVALID.
     */
    private byte[] inputStreamToByteArray(InputStream inputStream){
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = INPUT_BYTE_SIZE;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        byte[] bytes = null;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            bytes = byteBuffer.toByteArray();
            byteBuffer.close();
        } catch(IOException e){
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Listener for copyFile. For images progress is 0, 70 and 100; for video it is whatever
     * FileStitch.getProgress returns, sent only when it changes.
     */
    public interface CopyResponseListener<T> extends ResponseListener<T> {
        public void onProgressUpdated(int progress);
    }

    /**
     * Copy a file existing in your phone camera as specified by an ID and the file(s) will be stored into the phone storage
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param id ID of FileInformation for the file to copy
     * @param destinationFilePath full path of the file to be stored locally (must include file name and extension) to copy your phone camera file to
     * @param makeCoverImage option passed on to image stitching
     */
    public void copyFile(CopyResponseListener<Void> listener, final String id, final String destinationFilePath, final boolean makeCoverImage) {
        // Checks run cheapest first: free phone space, non-empty path, an ".mp4" or ".jpg"
        // substring anywhere in the path, a writable parent directory, then the id. For example
        // "/x/out.jpg" needs "/x" to be writable.
        if(isMemoryFull()) {
            Debug.error(TAG, "Phone memory is low to file copy");
            if (listener != null) {
                listener.onFailed(ErrorCode.STORAGE_FULL, "lack of phone memory to download image");
            }
            return;
        }

        if(destinationFilePath == null || destinationFilePath.isEmpty()){
            Debug.error(TAG, "requested destinationFilePath is empty");
            if(listener != null){
                listener.onFailed(ErrorCode.REQUEST_INVALID, "empty mDestinationFilePath ");
            }
            return;
        }
        // contains is used, not endsWith, so a path such as "/x/a.jpg.bak" passes this check.
        if(!destinationFilePath.contains(VIDEO_FILE_EXTENSION) && !destinationFilePath.contains(IMAGE_FILE_EXTENSION)){
            Debug.error(TAG, "requested destinationFilePath doesn't contain file extension");
            if(listener != null){
                listener.onFailed(ErrorCode.REQUEST_INVALID, "no file extension");
            }
            return;
        }
        File destinationFile = new File(destinationFilePath);
        String destinationDir = destinationFile.getParent();
        if (!new File(destinationDir).canWrite()) {
            Debug.error(TAG, "Couldn't write file to requested file path");
            if(listener != null){
                listener.onFailed(ErrorCode.FILE_COPY_ERROR, "Couldn't write file to requested file path");
            }
            return;
        }
        if (!checkIdAvailability(listener, id)) {
            return;
        }

        Debug.debug(TAG, "copyFile");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                // Runs requestCopyFile on the precondition callback. That method is synchronized,
                // so a second copy waits for the first to finish.
                requestCopyFile(listener, id, destinationFilePath, makeCoverImage);
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Return file information by ID
     *
     * @param listener Listener for receiving command result(success or failure)
     * @param id ID of FileInformation for the file
     */
    public void getFileDetailInformation(final ResponseListener<FileDetailInformation> listener, final String id) {
        // The reply's key-value record is copied field by field into FileDetailInformation. Each
        // key string, such as "FNumber" or "LatLon", must match what the camera sends, and the
        // unmatched values are whatever Gear360FileDetailInfo.getValue returns.
        if (!checkIdAvailability(listener, id)) {
            return;
        }

        Debug.debug(TAG, "getFileDetailInformation");
        checkPrecondition(new ResponseListener<Void>() {
            @Override
            public void onSucceed(final Void data) {
                mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.GET_FILE_DETAIL_INFO_REQUEST_PHONE_CAMERA, new CommandListener<Gear360FileDetailInfo>() {
                    @Override
                    public void onFailed(int status, String reason) {
                        sendFileIdSearchFailedResponse(listener, status, reason, id);
                    }

                    @Override
                    public void onDataReceived(Gear360FileDetailInfo fileInformation) {
                        FileDetailInformation fileDetailInformation = new FileDetailInformation();
                        fileDetailInformation.setId(fileInformation.getId());
                        fileDetailInformation.setTitle(fileInformation.getTitle());
                        fileDetailInformation.setDate(fileInformation.getDate());
                        fileDetailInformation.setExposureProgramMode(fileInformation.getValue("ExposureProgram"));
                        fileDetailInformation.setExposureMode(fileInformation.getValue("ExposureMode"));
                        fileDetailInformation.setExposureTime(fileInformation.getValue("ExposureTime"));
                        fileDetailInformation.setMaxAperture(fileInformation.getValue("MaxApertureValue"));
                        fileDetailInformation.setFnumber(fileInformation.getValue("FNumber"));
                        fileDetailInformation.setMetering(fileInformation.getValue("Metering"));
                        fileDetailInformation.setAutoExposure(fileInformation.getValue("AutoExposure"));
                        fileDetailInformation.setEvBias(fileInformation.getValue("EvBias"));
                        fileDetailInformation.setIso(fileInformation.getValue("Iso"));
                        fileDetailInformation.setWhiteBalance(fileInformation.getValue("WhiteBalance"));
                        fileDetailInformation.setColorTone(fileInformation.getValue("ColorTone"));
                        fileDetailInformation.setAutoImageStabilizing(fileInformation.getValue("AutoImageStabilizing"));
                        fileDetailInformation.setAutoContrastLight(fileInformation.getValue("AutoContrastLight"));
                        fileDetailInformation.setMicrophone(fileInformation.getValue("Mic"));
                        fileDetailInformation.setInterval(fileInformation.getValue("Interval"));
                        fileDetailInformation.setGpsInformation(fileInformation.getValue("LatLon"), fileInformation.getValue("Address"));

                        if (listener != null) {
                            listener.onSucceed(fileDetailInformation);
                        }
                    }
                }, id));
            }

            @Override
            public void onFailed(ErrorCode errorCode, String errorMessage) {
                Debug.debug(TAG, "onError code : "+ errorCode + " , message : " +errorMessage);
                if(listener != null){
                    listener.onFailed(errorCode, errorMessage);
                }
            }
        }, OperationState.ML, false);
    }

    /**
     * Free bytes are block size times available blocks. For example 4096 × 2000 = 8,192,000, which
     * is below 10,485,760 and so counts as full. Any exception while reading StatFs counts as not
     * full, so the copy is allowed to go ahead.
     */
    private boolean isMemoryFull() {
        boolean lowMemory = false;
        long blockSize = 0;
        long availableBlockSize = 0;
        long result = 0;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            //phone memory
            blockSize = stat.getBlockSizeLong();
            availableBlockSize = stat.getAvailableBlocksLong();
            result = blockSize * availableBlockSize;
            //check if free space > threshold
            if (result < LOW_MEMORY_THRESHOLD) {
                lowMemory = true;
            }
        } catch (Exception e) {
            lowMemory = false;
        }

        return lowMemory;
    }

    /**
     * Moves the file-control state to DB_SYNCHRONIZING before the sync request, then completes the
     * change on success or cancels it on failure. If the state cannot change, the listener gets
     * the first raw value of STATE_IMPROPER and nothing is sent.
     */
    void updateDataBase(final CommandListener<Void> listener){
        StateController stateController = null;
        try {
            if (mStateManager != null) {
                stateController = mStateManager.startChangingState(FileControlState.DB_SYNCHRONIZING);
            }
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER.getValues()[0], e.getMessage());
            }
            return;
        }

        final StateController finalStateController = stateController;
        mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.DATABASE_SYNC_REQUEST_PHONE_CAMERA, new CommandListener<Void>() {
            @Override
            public void onFailed(int status, String reason) {
                if (finalStateController != null) {
                    finalStateController.cancelChangingState();
                }
                if (listener != null) {
                    listener.onFailed(status, reason);
                }
            }

            @Override
            public void onDataReceived(Void result) {
                if (finalStateController != null) {
                    finalStateController.completeChangingState();
                }
                if (listener != null) {
                    listener.onDataReceived(result);
                }
            }
        }));
    }

    /**
     * Synchronized so only one download and stitch runs per manager at a time. The id is opened as
     * an HTTP URL. The file is written to a temporary file beside the destination, then either
     * stitched into destinationFilePath or renamed to it in the finally block.
     */
    final synchronized void requestCopyFile(CopyResponseListener<Void> listener, final String id, String destinationFilePath, boolean makeCoverImage) {
        String mTemporaryFilePath = "";

        // Video is recognised by ".mp4" inside the id text. fileSequence 1 selects the video
        // branches and 0 the image branches throughout the method.
        boolean isVideo = id.toLowerCase(Locale.getDefault()).contains(VIDEO_FILE_EXTENSION);
        int fileSequence = 0;
        if (isVideo) {
            Debug.debug(TAG, "requested file format is video");
            fileSequence=1;
        }

        StateController stateController = null;
        try {
            // On refusal the FILE_COPY blocker is cleared here, because this early return skips
            // the finally block below that normally does it.
            stateController = mStateManager.startChangingState(FileControlState.COPYING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
            }

            mPowerOffTimeCheck.setBlocked(PowerOffTimeCheck.PowerOffBlocker.FILE_COPY, false);
            mPowerOffTimeCheck.updatePowerOffTimer();
            return;
        }

        HttpURLConnection httpConnection = null;
        boolean success = true;
        boolean stitched = false;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {

            URL url;
            Debug.debug(TAG, "httpConnection start : " + id);
            url = new URL(id);
            httpConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpConnection.setReadTimeout(READ_TIME_OUT);

            httpConnection.connect();

            // Names the temporary file after the current time in milliseconds, in the
            // destination's directory. For example a destination of "/x/out.mp4" gives
            // "/x/<millis>.mp4".
            String postfix = "/" + Long.toString(System.currentTimeMillis());
            if (fileSequence == 0) {
                postfix += IMAGE_FILE_EXTENSION;
            } else {
                postfix += VIDEO_FILE_EXTENSION;
            }
            mTemporaryFilePath = new File(destinationFilePath).getParent() + postfix;
            Debug.debug(TAG, "mTemporaryFilePath : " + mTemporaryFilePath);
            outputStream = new FileOutputStream(mTemporaryFilePath);


            // The response code is read before the stream is opened. Setting success to false
            // lets the finally block delete the empty temporary file.
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == FILE_CORRUPTED) {
                Debug.error(TAG, "requested file is corrupted");
                if (listener != null) {
                    listener.onFailed(ErrorCode.FILE_CORRUPTED, "requested file is corrupted");
                }
                success = false;
                return;
            }
            inputStream = httpConnection.getInputStream();

            // A false result leaves success false, so the finally block deletes the partly written
            // temporary file.
            boolean normalFile = getOriginalFile(inputStream, outputStream);
            if(!normalFile){
                success = false;
                return;
            }
            if(fileSequence == 1) { //video
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The video must be fully written before this point, because its height and width
                // are read back from the temporary file.
                retriever.setDataSource(mTemporaryFilePath);

                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                Debug.debug(TAG, "height :" + height + " width :" + width);

                // A missing or zero dimension means the download is not a usable video. The
                // temporary file is deleted here and FILE_COPY_ERROR is reported.
                if (height == null || ("0".equals(height)) || width == null || ("0".equals(width))) {
                    Debug.error(TAG, "Original file is invalid");
                    if (new File(mTemporaryFilePath).delete()) {
                        Debug.debug(TAG, mTemporaryFilePath + " deleted successfully");
                    } else {
                        Debug.debug(TAG, mTemporaryFilePath + " failed to delete!");
                    }

                    if (listener != null) {
                        listener.onFailed(ErrorCode.FILE_COPY_ERROR, "copy failed : invalid original file");
                    }
                    success = false;
                    retriever.release();

                    return;
                }
                int h = Integer.parseInt(height);
                int w = Integer.parseInt(width);
                retriever.release();

                //1:2 --> stitching video
                if ((w==(2*h))) {
                    stitched = true;
                }
            } else {
                //stitch status check
                int stitchStatus = XmpUtil.checkStitchingState(mContext, mTemporaryFilePath);
                Debug.debug(TAG, "stitchStatus : " + stitchStatus);

                //status 1 --> stitching image
                if (stitchStatus==1) {
                    stitched = true;
                }
            }

            if(stitched) {
                if(fileSequence == 1) {
                    Debug.debug(TAG, "stitchVideo start : " + destinationFilePath);
                    FileStitch fileStitch = new FileStitch();
                    String output = destinationFilePath;
                    String input = mTemporaryFilePath;

                    // The stitch target bitrate is twice the source's. For example a source of
                    // 20,000,000 gives 40,000,000. A source with no bitrate metadata throws
                    // NumberFormatException, which the catch below reports as FILE_COPY_ERROR.
                    fileStitch.prepareVideoStitching(input, output, getBitrate(mTemporaryFilePath) * 2);
                    int progress = 0;
                    int curProgress = 0;
                    int complete = 0;
                    // Each continueVideoStitching call advances the work. The loop ends when
                    // isStitching turns false or when getErrorMessage returns non-empty text, and
                    // progress is forwarded only when it differs from the last value sent.
                    while(true) {
                        fileStitch.continueVideoStitching();
                        complete = fileStitch.isStitching() ? 0 : 1;
                        if(complete == 1) {
                            fileStitch.finishVideoStitching();

                            // Stitching counts as successful only if the output file now exists.
                            // Metadata is then written into that file using the temporary file as
                            // the source.
                            success = new File(destinationFilePath).exists();
                            Debug.debug(TAG, "stitchVideo end : " +success);

                            if(success) {
                                Debug.debug(TAG, "updateMetadata start");
                                // These run on the stitched output after finishVideoStitching. The
                                // temporary file is still present because the finally block
                                // deletes it later.
                                XmpUtil.meta_to_free(destinationFilePath);
                                VideoMetaUtil.updateVideoMetaData(input, output, "Gear 360 SDK " + mCommonInformation.getSdkVersion(), "equirectangular", mCommonInformation.getDeviceInformation());
                                Debug.debug(TAG, "updateMetadata end");
                            } else {
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.FILE_COPY_ERROR, "copy failed : stitching failed. no output file");
                                }
                            }
                            break;
                        } else {
                            progress = fileStitch.getProgress();
                            String result = fileStitch.getErrorMessage();
                            if ((result != null) && (!result.isEmpty())) {
                                if (listener != null) {
                                    listener.onFailed(ErrorCode.FILE_COPY_ERROR, result);
                                }
                                success = false;
                                break;
                            }
                            if(curProgress != progress) {
                                if (listener != null) {
                                    listener.onProgressUpdated(progress);
                                }
                                curProgress = progress;
                            }
                        }
                    }
                } else {
                    Debug.debug(TAG, "stitchImage start");
                    int progressValue = 0;
                    if (listener != null) {
                        progressValue = 0;
                        // Image stitching gives no intermediate progress, so fixed steps are sent:
                        // 0 before stitchImage, 70 after it, and 100 after the metadata update.
                        listener.onProgressUpdated(progressValue);
                    }
                    FileStitch fileStitch = new FileStitch();
                    fileStitch.stitchImage(mTemporaryFilePath, destinationFilePath, IMAGE_WIDTH, IMAGE_HEIGHT, true, makeCoverImage);
                    Debug.debug(TAG, "stitchImage end");

                    if (listener != null) {
                        progressValue = 70;
                        listener.onProgressUpdated(progressValue);
                    }

                    // Copies metadata from the temporary original into the stitched output, adding
                    // device information and the SDK version from mCommonInformation.
                    XmpUtil.updateImageMetaData(mContext, mCommonInformation.getDeviceInformation(), mTemporaryFilePath, destinationFilePath, mCommonInformation.getSdkVersion());

                    if (listener != null) {
                        progressValue = 100;
                        listener.onProgressUpdated(progressValue);
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailed(ErrorCode.FILE_COPY_ERROR, "copy failed : IOException");
            }
            success = false;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                // Cleanup depends on two flags. When stitched, the temporary file always goes, and
                // a failed output is deleted too. When not stitched, failure deletes the temporary
                // file and success renames it to the destination.
                if(stitched) {
                    if (new File(mTemporaryFilePath).delete()) {
                        Debug.debug(TAG, mTemporaryFilePath + " deleted successfully");
                    }
                    if (!success){
                        if (new File(destinationFilePath).delete()) {
                            Debug.debug(TAG, "cancelled file is deleted");
                        }
                    }
                } else if (!success){
                    if (new File(mTemporaryFilePath).delete()) {
                        Debug.debug(TAG, "cancelled file is deleted");
                    }
                } else {
                    // Stream closing above must come first, so the temporary file is fully flushed
                    // before it is renamed into place.
                    if (!new File(mTemporaryFilePath).renameTo(new File(destinationFilePath))) {
                        Debug.error(TAG, "file rename from  " + mTemporaryFilePath + " to " + destinationFilePath + " failed.");
                    }
                }

                // State is completed, not cancelled, on both success and failure, so the next copy
                // can start either way.
                final StateController finalStateController = stateController;
                if (finalStateController != null) {
                    finalStateController.completeChangingState();
                }

                mPowerOffTimeCheck.setBlocked(PowerOffTimeCheck.PowerOffBlocker.FILE_COPY, false);
                mPowerOffTimeCheck.updatePowerOffTimer();

                // onSucceed comes last, after the state change and the power-off timer update, and
                // only when no step cleared success.
                if (listener != null && success) {
                    listener.onSucceed(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the bitrate metadata of a local media file as an int. A missing value makes parseInt
     * throw NumberFormatException, which requestCopyFile catches.
     */
    private int getBitrate(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        String bit = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        retriever.release();
        int bitrate = Integer.parseInt(bit);
        return bitrate;
    }

    /**
     * Compiles ID_PATTERN on each call. matches() requires the whole id to fit the pattern, not
     * just part of it.
     */
    private boolean checkIdFormat(final String id){
        Pattern pattern = Pattern.compile(ID_PATTERN);
        Matcher matcher = pattern.matcher(id);

        return matcher.matches();
    }

    /**
     * Reports REQUEST_INVALID to the listener and returns false on a null, empty or badly
     * formatted id. Callers return right away on false, so no camera request is made.
     */
    private boolean checkIdAvailability(ResponseListener<?> listener, String id){
        if(id == null || id.isEmpty()){
            Debug.error(TAG, "requested id is empty");
            if(listener != null){
                listener.onFailed(ErrorCode.REQUEST_INVALID, "empty id ");
            }
            return false;
        }

        if (!checkIdFormat(id)) {
            Debug.error(TAG, "request id format is invalid : " + id);
            if(listener != null){
                listener.onFailed(ErrorCode.REQUEST_INVALID, "request id format is invalid : "+id);
            }
            return false;
        }

        return true;
    }

    /**
     * Used by id-based requests so that status 891, 501 or 701 reaches the caller as
     * FILE_NOT_FOUND naming the id. Every other status is converted with ErrorCode.convertFrom and
     * keeps its reason text.
     */
    final void sendFileIdSearchFailedResponse(ResponseListener<?> listener, final int errorCode, final String reason, String id) {
        if (errorCode == FILE_NOT_FOUND || errorCode == FILE_SEARCH_ERROR || errorCode == NO_SUCH_OBJECT) {
            Debug.error(TAG, "onError code : "+ errorCode + " , message : " + id + " is invalid ID");
            if (listener != null) {
                listener.onFailed(ErrorCode.FILE_NOT_FOUND, id + " is invalid ID");
            }
        } else {
            Debug.error(TAG, "onError code : "+ errorCode + " , message : " + reason);
            if (listener != null) {
                listener.onFailed(ErrorCode.convertFrom(errorCode), reason);
            }
        }
    }

    /**
     * Copies the stream to outputStream in 64 KiB reads until read returns -1. It returns false on
     * the first IOException, leaving whatever was written so far. The caller owns and closes both
     * streams.
     */
    private boolean getOriginalFile(InputStream inputStream, FileOutputStream outputStream){
        final BufferedInputStream inputBufferedStream = new BufferedInputStream(inputStream, INPUT_BUFFER_SIZE);
        final int bufferSize = INPUT_BYTE_SIZE;
        byte[] byteArray = new byte[bufferSize];
        int bytesRead = 0;

        try {
            while (bytesRead >= 0) {
                bytesRead = inputBufferedStream.read(byteArray);
                if (bytesRead >= 0) {
                    outputStream.write(byteArray, 0, bytesRead);
                }
            }
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Synchronized like requestCopyFile. It downloads id to a fixed cache file "temp_preview.jpg",
     * then stitches or renames it into "previewImage.jpg" in the app's files directory. The
     * finally block reads that file back and sends its bytes.
     */
    final synchronized void requestPreviewImage(LoadResponseListener<byte[]> listener, String id) {
        String tempPath = null;
        HttpURLConnection httpConnection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean stitched = false;
        // false when the download failed, so the stored preview is not sent
        boolean sendPreview = true;

        StateController stateController = null;
        try {
            // Uses the same COPYING state as requestCopyFile, so a preview is refused while a copy
            // holds the state.
            stateController = mStateManager.startChangingState(FileControlState.COPYING);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
            }
            // This early return skips the finally block, so the IMAGE_PREVIEW blocker is cleared
            // here instead.
            mPowerOffTimeCheck.setBlocked(PowerOffTimeCheck.PowerOffBlocker.IMAGE_PREVIEW, false);
            mPowerOffTimeCheck.updatePowerOffTimer();
            return;
        }

        try {
            URL url;
            Debug.debug(TAG, "httpConnection start");
            url = new URL(id);
            httpConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpConnection.setReadTimeout(READ_TIME_OUT);
            httpConnection.connect();

            // This name must match the one passed to openFileInput in the finally block.
            // openFileInput reads from the same getFilesDir() directory.
            final String destName = "previewImage.jpg";
            final File previewFile = new File(mContext.getFilesDir() + "/" + destName);

            tempPath = mContext.getCacheDir() + "/temp_preview.jpg";
            Debug.debug(TAG, "mTemporaryFilePath : " + tempPath);
            outputStream = new FileOutputStream(tempPath);

            int responseCode = httpConnection.getResponseCode();
            Debug.debug(TAG, "requestPreviewImage, responseCode: " + responseCode);
            if (responseCode == FILE_CORRUPTED) {
                Debug.error(TAG, "requested file is corrupted");
                if (listener != null) {
                    listener.onFailed(ErrorCode.FILE_CORRUPTED, "requested file is corrupted");
                }
                sendPreview = false;
            } else {
                inputStream = httpConnection.getInputStream();
                // Only a completely read download goes on to the stitch check. A read failure
                // clears sendPreview so the old stored preview is not sent.
                if(getOriginalFile(inputStream, outputStream)) {
                    //stitch status check
                    int stitchStatus = XmpUtil.checkStitchingState(mContext, tempPath);
                    Debug.debug(TAG, "stitchStatus : " + stitchStatus);
                    //status 1 --> stitching image
                    if (stitchStatus == 1) {
                        stitched = true;
                    }

                    if (stitched) {
                        Debug.debug(TAG, "stitchImage start");
                        if (listener != null) {
                            listener.onProgressUpdated(0);
                        }

                        FileStitch fileStitch = new FileStitch();
                        // The preview is stitched at the full 5472 × 2736 size with no cover
                        // image, and it overwrites the previous preview file.
                        fileStitch.stitchImage(tempPath, previewFile.getAbsolutePath(), IMAGE_WIDTH, IMAGE_HEIGHT, true, false);
                        Debug.debug(TAG, "stitchImage end");

                        if (listener != null) {
                            listener.onProgressUpdated(70);
                        }

                        XmpUtil.updateImageMetaData(mContext, mCommonInformation.getDeviceInformation(), tempPath, previewFile.getAbsolutePath(), mCommonInformation.getSdkVersion());

                        if (listener != null) {
                            listener.onProgressUpdated(100);
                        }
                    } else {
                        // Without stitching the temporary file itself becomes the preview, so the
                        // finally block does not delete it.
                        if (!new File(tempPath).renameTo(new File(previewFile.getAbsolutePath()))) {
                            Debug.error(TAG, "file rename from  " + tempPath + " to " + previewFile.getAbsolutePath() + " failed.");
                        }
                    }
                } else {
                    sendPreview = false;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            sendPreview = false;
            if (listener != null) {
                listener.onFailed(ErrorCode.UNKNOWN, e.getMessage());
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            // State and power-off cleanup happen before the preview is read back, so they are done
            // even when reading or sending fails.
            final StateController finalStateController = stateController;
            if(finalStateController != null){
                finalStateController.completeChangingState();
            }
            mPowerOffTimeCheck.setBlocked(PowerOffTimeCheck.PowerOffBlocker.IMAGE_PREVIEW, false);
            mPowerOffTimeCheck.updatePowerOffTimer();

            FileInputStream fileInputStream = null;
            boolean fileExist = true;
            try {
                // Opens the stored preview by name. If it is missing, FILE_NOT_FOUND is sent and
                // the bytes are not read.
                fileInputStream = mContext.openFileInput("previewImage.jpg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFailed(ErrorCode.FILE_NOT_FOUND, "FileNotFoundException");
                }
                fileExist = false;
            }

            // Bytes are sent only when a listener exists, the file opened, and neither the
            // download nor a corrupted response cleared sendPreview.
            if(listener != null && fileExist && sendPreview){
                byte[] result = inputStreamToByteArray(fileInputStream);
                if(result == null){
                    listener.onFailed(ErrorCode.RESPONSE_INVALID, "requested file size is invalid");
                } else {
                    listener.onSucceed(result);
                }
            }

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                // The temporary file is deleted only after stitching. In the other successful case
                // it was already renamed into the preview file.
                if (stitched && !tempPath.isEmpty()) {
                    File file = new File(tempPath);
                    if (file.exists() && file.delete()) {
                        Debug.debug(TAG, tempPath + " deleted successfully");
                    } else {
                        Debug.debug(TAG, tempPath + " failed to delete!");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
