/*
 * Turns the camera's file-detail reply into a FileDetailInformation for the caller, converting raw
 * strings into numbers and enum values. Detail lookup failures are reported by file id.
 */
package com.samsung.android.sdk.gear360.device;

import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.data.FileDetailData;
import com.samsung.android.sdk.gear360.device.data.FileDetailInformation;
import com.samsung.android.sdk.gear360.device.data.FileType;
import com.samsung.android.sdk.gear360.device.data.MainLens;
import com.samsung.android.sdk.gear360.device.data.PhotoOrientation;
import com.samsung.android.sdk.gear360.device.data.WhiteBalance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class FileManager$15$1
        implements CommandListener {
    private FileManager$15 parent;

    FileManager$15$1(FileManager$15 param15) {
        parent = param15;
    }

    @Override
    public final void onDataReceived(Object data) {
        FileDetailInformation fileDetailInformation = new FileDetailInformation();
        FileDetailData fileDetailData = (FileDetailData) data;

        fileDetailInformation.setId(fileDetailData.getId());
        fileDetailInformation.setTitle(fileDetailData.getTitle());
        fileDetailInformation.setBitrate(fileDetailData.getBitrate());

        // Duration arrives as "HH:MM:SS" and is converted to seconds
        int duration = 0;
        String[] arrayOfDuration;
        if ((fileDetailData.getDuration() != null) && (!fileDetailData.getDuration().isEmpty())) {
            arrayOfDuration = fileDetailData.getDuration().split(":");
            // The fields are hours, minutes and seconds, so "01:02:03" gives 1*3600 + 2*60 + 3 =
            // 3723. A null or empty duration leaves 0, and any other value needs at least three
            // numeric fields.
            duration = Integer.parseInt(arrayOfDuration[0]) * 3600 + Integer.parseInt(arrayOfDuration[1]) * 60 + Integer.parseInt(arrayOfDuration[2]);
        }
        fileDetailInformation.setDuration(duration);
        fileDetailInformation.setFrameRate(fileDetailData.getFrameRate());
        fileDetailInformation.setLatitude(fileDetailData.getLatitude());
        fileDetailInformation.setLongitude(fileDetailData.getLongitude());
        fileDetailInformation.setMaker(fileDetailData.getMaker());
        fileDetailInformation.setModel(fileDetailData.getModel());
        fileDetailInformation.setResolution(fileDetailData.getResolution());
        fileDetailInformation.setSize(fileDetailData.getSize());

        // White balance is set only when present; otherwise it is left unset here.
        if ((fileDetailData.getWhiteBalance() != null) && (!fileDetailData.getWhiteBalance().isEmpty())) {
            fileDetailInformation.setWhiteBalance(WhiteBalance.convertRawData(fileDetailData.getWhiteBalance()));
        }
        // Only the exact string "0" maps to FRONT. Any other value, null included, gives REAR.
        if ("0".equals(fileDetailData.getMainLens()))
            fileDetailInformation.setMainLens(MainLens.FRONT);
        else {
            fileDetailInformation.setMainLens(MainLens.REAR);
        }
        // A file URL containing ".mp4" is treated as video, and its taken date is parsed as a UTC
        // timestamp. Every other file is an image whose taken time is already a number. The URL
        // must be non-null here.
        if (fileDetailData.getFileUrl().contains(".mp4")) {
            long takenTimeUTC = 0L;
            // The date parts are separated by colons, as in the pattern. The UTC zone keeps the
            // result independent of the phone's time zone.
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
            dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                takenTimeUTC = dataFormat.parse(fileDetailData.getTakenDate()).getTime();
            } catch (ParseException e) {
                // If the date does not match the pattern, the stack trace is printed and the taken
                // time stays 0.
                e.printStackTrace();
            }
            fileDetailInformation.setTakenTimeUtc(takenTimeUTC);
            fileDetailInformation.setFileType(FileType.VIDEO);
        } else {
            // The image taken time is parsed as a decimal long and stored as given.
            fileDetailInformation.setTakenTimeUtc(Long.parseLong(fileDetailData.getTakenTime()));
            fileDetailInformation.setFileType(FileType.IMAGE);
        }
        // Orientation is converted only when present.
        if ((fileDetailData.getOrientation() != null) && (!fileDetailData.getOrientation().isEmpty())) {
            fileDetailInformation.setOrientation(PhotoOrientation.convertFrom(fileDetailData.getOrientation()));
        }
        // The assembled object is sent as the success payload.
        if (parent.listener != null)
            parent.listener.onSucceed(fileDetailInformation);
    }

    @Override
    public final void onFailed(int errorCode, String message) {
        // Failures are reported through sendFileIdSearchFailedResponse with the requested id.
        parent.manager.sendFileIdSearchFailedResponse(parent.listener, errorCode, message, parent.fileId);
    }
}
