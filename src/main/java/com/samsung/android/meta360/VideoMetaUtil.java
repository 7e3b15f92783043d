/*
 * Reads two binary blocks from a file's metadata through XmpUtil and decodes them as little-endian
 * integers or doubles. It also rewrites the moov box of an MP4 file in place with new metadata.
 * The update path parses the file with mp4parser and edits header creation times, a uuid box per
 * video track and a udta box in memory. It then serializes the moov box to a byte buffer and
 * writes it back at the same offset. If the moov size changed, insertGap shifts everything after
 * the box, and when moov precedes mdat the chunk offsets are shifted by the same amount so they
 * still point at the moved media data.
 */
package com.samsung.android.meta360;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.Path;
import com.samsung.android.meta360.globe.LscParam;
import com.samsung.android.meta360.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoMetaUtil {
    private static final String TAG = VideoMetaUtil.class.getSimpleName();

    /**
     * Get the LSC values for the given lens.
     *
     * @param lens  lens number
     */
    public static double[] getLscValues(int lens) {
        return LscParam.getLscValues(lens);
    }

    /**
     * Read the opai information from the metadata of a file.
     *
     * @param filePath  name of the file from which the opai information is read
     *
     * @return  opai version, front LSC info and rear LSC info
     */
    public static int[] getOpaiInfo(String filePath) {
        // readOpai may return null; parseOpai turns that into the default triple rather than
        // failing.
        return parseOpai(XmpUtil.readOpai(filePath));
    }

    /**
     * Returns {version, front LSC, rear LSC}, defaulting to 3, 1000 and 1000. The defaults are
     * used when data is null, or when it is shorter than 12 bytes and the index exception is
     * caught. A version below 2 keeps the parsed version but resets both LSC values to 1000.
     */
    private static int[] parseOpai(byte[] data) {
        int opaiVersion = 3;
        int frontLscInfo = 1000;
        int rearLscInfo = 1000;

        try {
            if (data != null) {
                // Each field is 4 bytes, little-endian, at offsets 0, 4 and 8. Masking with 0xFF
                // stops sign extension, so byte 0x80 adds 128 rather than -128. Example: bytes 02
                // 00 00 00 give version 2.
                opaiVersion = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
                frontLscInfo = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24);
                rearLscInfo = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8) | ((data[10] & 0xFF) << 16) | ((data[11] & 0xFF) << 24);

                // Versions 0 and 1, and any negative value (top byte at or above 0x80), fall into
                // the else branch.
                if (opaiVersion >= 2) {
                    //normal
                } else {
                    Debug.warn(TAG, "Converter Opai : Wrong opai version. Do not use this device. ");
                    frontLscInfo = 1000;
                    rearLscInfo = 1000;
                }
            } else {
                Debug.warn(TAG, "Converter Opai : Will set LSC default. getopai file path error: ");
            }
        } catch (Exception e) {
            Debug.warn(TAG, "Converter Opai : Wrong opai value. Do not use this device. Will set LSC default.");
            Debug.warn(TAG, e.getMessage());
            opaiVersion = 3;
            frontLscInfo = 1000;
            rearLscInfo = 1000;
        }

        // Callers rely on this fixed order: index 0 version, 1 front, 2 rear.
        int[] ret = new int[3];
        ret[0] = opaiVersion;
        ret[1] = frontLscInfo;
        ret[2] = rearLscInfo;

        Debug.warn(TAG, "Converter Opai : Opai in Byte format : Opaiversion : " + opaiVersion);
        Debug.warn(TAG, "Converter Opai : Opai in Byte format : FrontLSCInfo : " + frontLscInfo);
        Debug.warn(TAG, "Converter Opai : Opai in Byte format : RearLSCInfo : " + rearLscInfo);

        return ret;
    }

    /**
     * Read the opax values from the metadata of a file.
     *
     * @param filePath  name of the file from which the opax values are read
     *
     * @return  array of opax values, or null if they are missing or of a wrong version
     */
    public static double[] getOpaxValues(String filePath) {
        return parseOpax(XmpUtil.readOpax(filePath));
    }

    /**
     * Expects an 8-byte little-endian version followed by 19 little-endian 8-byte doubles, so at
     * least 160 bytes. Any other version, too short an array or null yields null, and a partly
     * filled array is never returned.
     */
    private static double[] parseOpax(byte[] data) {
        if (data == null) {
            Debug.warn(TAG, "readOpax failed to call");
            return null;
        }

        double[] opaxArray = new double[19];
        try {
            // Masking with 0xFFL widens each byte to long before shifting; with an int mask,
            // shifts of 32 or more would wrap. The version must equal exactly 2.
            long opaxVersion = (data[0] & 0xFFL) | ((data[1] & 0xFFL) << 8) | ((data[2] & 0xFFL) << 16) | ((data[3] & 0xFFL) << 24)
                    | ((data[4] & 0xFFL) << 32) | ((data[5] & 0xFFL) << 40) | ((data[6] & 0xFFL) << 48) | ((data[7] & 0xFFL) << 56);
            Debug.warn(TAG, "opaxVersion = " + opaxVersion);
            if (opaxVersion == 2) {
                int index = 8;
                for(int i = 0; i < opaxArray.length; i++) {
                    // Element i is read from bytes 8 + 8*i through 15 + 8*i, so the last element
                    // uses bytes 152 to 159.
                    long temp = (data[index] & 0xFFL) | ((data[index + 1] & 0xFFL) << 8) | ((data[index + 2] & 0xFFL) << 16) | ((data[index + 3] & 0xFFL) << 24)
                            | ((data[index + 4] & 0xFFL) << 32) | ((data[index + 5] & 0xFFL) << 40) | ((data[index + 6] & 0xFFL) << 48) | ((data[index + 7] & 0xFFL) << 56);
                    // Reinterprets the bits as an IEEE 754 double. Example: bytes 00 00 00 00 00
                    // 00 F0 3F form 0x3FF0000000000000, which is 1.0.
                    opaxArray[i] = Double.longBitsToDouble(temp);

                    Debug.warn(TAG, "opaxArray = " + i + "=" + opaxArray[i]);
                    index = index + 8;
                }
            } else {
                Debug.warn(TAG, "wrong opax version = " + opaxVersion);
                return null;
            }
        } catch (Exception e) {
            Debug.warn(TAG, e.getMessage());
            return null;
        }
        return opaxArray;
    }


    /**
     * Add Google spherical video metadata, creation time, xyz (gps), intv (orientation), model name and smta information to an mp4 file.
     *
     * @param hostPath  file path from which the metadata values are read
     * @param inputFilePath  mp4 file path that is updated
     * @param stitchingSoftware stitching software information
     * @param projectionType projection type information
     * @param modelName model name information
     *
     */
    public static void updateVideoMetaData(String hostPath, String inputFilePath, String stitchingSoftware, String projectionType, String modelName) {
        // These three handles are closed in the finally block; the moov bytes are written through
        // outFc.
        RandomAccessFile randomAccessFile = null;
        FileChannel outFc = null;
        IsoFile isoFile = null;
        try {
            Debug.info(TAG, "updateVideoMetaData, outputFilePath: "+inputFilePath +" stitchingSoftware: "+stitchingSoftware+"  projectionType: "+projectionType+"  modelName: "+modelName);
            File file = new File(inputFilePath);
            // Both checks happen before parsing, so a missing or read-only file is reported
            // through the catch blocks and never touched.
            if (!file.exists()) {
                throw new FileNotFoundException("File " + inputFilePath + " not exists");
            }
            if (!file.canWrite()) {
                throw new IllegalStateException("No write permissions to file " + inputFilePath);
            }

            isoFile = new IsoFile(new FileDataSourceImpl(inputFilePath));
            // Throws if the file has no moov box; the RuntimeException catch logs it before
            // anything has been written.
            MovieBox movieBox = (MovieBox)isoFile.getBoxes(MovieBox.class).get(0);
            // Captured before any edit so that sizeDiff later measures exactly how much the edits
            // grew or shrank the moov box.
            long oldMoovSize = movieBox.getSize();

            // An empty xyz string, a creation time of -1 and a heading of -1 are treated below as
            // absent values.
            String xyzValue = new XyzExtractor().extract(hostPath);
            Debug.info(TAG, "updateVideoMetaData  xyzValue: " + xyzValue);
            long creationTimeValue = new CreationTimeExtractor().extract(hostPath);
            Debug.info(TAG, "updateVideoMetaData  creationTime: " + creationTimeValue);
            HeadingExtractor intvExtractor = new HeadingExtractor();
            int intvValue = intvExtractor.extract(hostPath);
            Debug.info(TAG, "updateVideoMetaData  intvExtractor: " + intvExtractor + ", headValue : "+intvValue);

            // The value is passed to Date as milliseconds since the epoch; mvhd, mdhd and tkhd
            // children of moov all get the same time.
            if (creationTimeValue != -1) {
                for (MovieHeaderBox box : movieBox.getBoxes(MovieHeaderBox.class)) {
                    box.setCreationTime(new Date(creationTimeValue));
                }
                for (MediaHeaderBox box : movieBox.getBoxes(MediaHeaderBox.class)) {
                    box.setCreationTime(new Date(creationTimeValue));
                }
                for (TrackHeaderBox box : movieBox.getBoxes(TrackHeaderBox.class)) {
                    box.setCreationTime(new Date(creationTimeValue));
                }
            }

            List<TrackBox> tracks = movieBox.getBoxes(TrackBox.class);
            Debug.info(TAG, "TrackBox number: " + tracks.size());

            // Only tracks whose handler type is "vide" receive the spherical XML; a track without
            // mdia or hdlr is skipped after logging.
            for (TrackBox trackBox : tracks) {
                String hType = null;
                // get Media Trak hander type
                MediaBox mediaBox = trackBox.getMediaBox();
                HandlerBox handlerBox = mediaBox != null ? mediaBox.getHandlerBox() : null;
                hType = handlerBox != null ? handlerBox.getHandlerType() : null;
                if (hType != null)
                    Debug.info(TAG,"Media Handler Type: "+hType);
                else
                    Debug.info(TAG, "Media Handler NULL");

                if (hType != null && hType.equals("vide")) {
                    UserBox userBox = null;
                    // The first existing UserBox of the track is reused and its data overwritten,
                    // so repeated runs replace rather than add.
                    if (trackBox.getBoxes(UserBox.class).isEmpty() == false) {
                        userBox = (UserBox)trackBox.getBoxes(UserBox.class).get(0);
                    }

                    //Create mp4 moov - trak - xml data structure in byte stream
                    //and insert the structure in user box
                    StringBuilder stringBuffer = new StringBuilder();
                    stringBuffer.append("<?xml version=\"1.0\"?>");
                    stringBuffer.append("<rdf:SphericalVideo\n" +
                            "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
                            "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">");
                    stringBuffer.append("<GSpherical:Spherical>").append(true).append("</GSpherical:Spherical>");
                    stringBuffer.append("<GSpherical:Stitched>").append(true).append("</GSpherical:Stitched>");
                    stringBuffer.append("<GSpherical:ProjectionType>").append(projectionType).append("</GSpherical:ProjectionType>");
                    stringBuffer.append("<GSpherical:StitchingSoftware>").append(stitchingSoftware).append("</GSpherical:StitchingSoftware>");
                    // Only the headings 0 and 180 produce an InitialViewHeadingDegrees element; 0
                    // is written as "000", and any other value leaves the element out.
                    if (intvValue != -1) {
                        if (intvValue == 0)
                            stringBuffer.append("<GSpherical:InitialViewHeadingDegrees>").append("000").append("</GSpherical:InitialViewHeadingDegrees>");
                        else if (intvValue == 180)
                            stringBuffer.append("<GSpherical:InitialViewHeadingDegrees>").append("180").append("</GSpherical:InitialViewHeadingDegrees>");
                    }
                    stringBuffer.append("</rdf:SphericalVideo>");

                    Debug.info(TAG,"stringBuffer : "+stringBuffer.toString());

                    if (userBox == null) {
                        Debug.info(TAG,"No uuid.... add one... ");
                        // A new box gets this fixed 16-byte uuid, and its payload is the UTF-8
                        // encoded XML built above.
                        byte[] uuid = new byte[] {(byte) 0xff, (byte) 0xcc, (byte) 0x82, (byte) 0x63, (byte) 0xf8, (byte) 0x55, (byte) 0x4a, (byte) 0x93,
                                (byte) 0x88, (byte) 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, (byte) 0xdd};
                        userBox = new UserBox(uuid);
                        userBox.setData(stringBuffer.toString().getBytes(StandardCharsets.UTF_8));
                        trackBox.addBox(userBox);
                    } else {
                        Debug.info(TAG,"Has uuid.... Change this one... ");
                        userBox.setData(stringBuffer.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }

            // The m360, smta and model boxes, plus xyz when present, are only built when a
            // creation time was found; otherwise the udta box is left as it was.
            if (creationTimeValue != -1) {
                Debug.info(TAG, "updateVideoMetaData, making m360 box.");
                List<Box> udtBoxes = new ArrayList<>();

                M360Box m360Box = new M360Box();
                m360Box.setValue(2);
                udtBoxes.add(m360Box);

                Debug.info(TAG, "updateVideoMetaData, making smta box.");
                SmtaBox smtaBox = new SmtaBox();
                udtBoxes.add(smtaBox);

                Debug.info(TAG, "updateVideoMetaData, making smta box.");
                ModelBox modelBox = new ModelBox();
                modelBox.setModelName(modelName);
                udtBoxes.add(modelBox);

                if (xyzValue.isEmpty())
                    Debug.info(TAG, "updateVideoMetaData, empty xyz box.");
                else {
                    Debug.info(TAG, "updateVideoMetaData, making xyz box.");
                    XyzBox xyzBox = new XyzBox();
                    xyzBox.setXyzValue(xyzValue);
                    udtBoxes.add(xyzBox);
                }

                List<UserDataBox> userDataBoxes = movieBox.getBoxes(UserDataBox.class);
                UserDataBox userDataBox = userDataBoxes.isEmpty() ? null : (UserDataBox)userDataBoxes.get(0);
                // The udta box is given this list as its children in both branches; a new one is
                // appended to moov when none exists.
                if(userDataBox == null) {
                    Debug.info(TAG,"No userDataBox ..... Insert one... ");
                    userDataBox = new UserDataBox();
                    userDataBox.setBoxes(udtBoxes);
                    movieBox.addBox(userDataBox);
                } else {
                    userDataBox.setBoxes(udtBoxes);
                }
            }

            boolean isFileStruct;
            // An mvex box marks a fragmented file, where shifting is skipped. Otherwise offsets
            // need shifting only when moov lies before mdat, since growing moov then pushes the
            // media data later in the file.
            if (Path.getPath(isoFile, "/moov[0]/mvex[0]") == null) {
                Box moovBox = Path.getPath(isoFile, "/moov[0]");
                Box mdatBox = Path.getPath(isoFile, "/mdat[0]");
                isFileStruct = moovBox != null && mdatBox != null && moovBox.getOffset() < mdatBox.getOffset();
            } else {
                isFileStruct = false;
            }

            System.out.println("Should correct offset: " + isFileStruct);
            // Captured before writing because the serialized moov replaces the old one at this
            // same position.
            long moovOffset = movieBox.getOffset();
            long sizeDiff = movieBox.getSize() - oldMoovSize;
            // Must run before serialization so the written stco or co64 entries already carry the
            // shift. Example: moov grows from 1000 to 1200 bytes, sizeDiff is 200, and each chunk
            // offset gains 200.
            if(isFileStruct && sizeDiff != 0L) {
                shiftChunkOffsets(movieBox, sizeDiff);
            }

            // ByteArrayBuffer exposes the backing array, which avoids a copy; only the first
            // size() bytes are valid.
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer();
            WritableByteChannel byteChannel = Channels.newChannel(byteArrayBuffer);
            movieBox.getBox(byteChannel);
            // The parser's read handle is closed before the file is reopened for writing.
            isoFile.close();

            // With an unchanged size, the old moov bytes are simply overwritten in place through a
            // fresh read-write channel.
            if(sizeDiff != 0L) {
                outFc = insertGap(file, moovOffset, sizeDiff);
            } else {
                randomAccessFile = new RandomAccessFile(file, "rw");
                outFc = randomAccessFile.getChannel();
            }

            outFc.position(moovOffset);
            // Writes exactly size() bytes from the exposed buffer, never the unused capacity
            // beyond it.
            outFc.write(ByteBuffer.wrap(byteArrayBuffer.getBuffer(), 0, byteArrayBuffer.size()));

        } catch (RuntimeException e) {
            Debug.warn(TAG, "updateVideoMetaData RuntimeException : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Debug.warn(TAG, "updateVideoMetaData Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (outFc != null) {
                    outFc.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (isoFile != null) {
                    isoFile.close();
                }
            } catch (IOException e) {
                Debug.warn(TAG, "IOException : " + e.toString());
            }
        }
    }

    /**
     * Adds sizeDiff to the chunk offsets of each track. The co64 path is used only when no track
     * yields an stco box. Every entry of the array returned by getChunkOffsets is incremented, and
     * nothing else in the box is touched.
     */
    private static void shiftChunkOffsets(MovieBox movieBox, long sizeDiff) {
        List<ChunkOffsetBox> moovStcoBoxList = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        if(moovStcoBoxList.size() == 0) {
            moovStcoBoxList = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/co64[0]");
        }

        for (ChunkOffsetBox boxItem : moovStcoBoxList) {
            long[] chunkOffsets = boxItem.getChunkOffsets();

            for(int i = 0; i < chunkOffsets.length; ++i) {
                chunkOffsets[i] += sizeDiff;
            }
        }
    }

    /**
     * Moves the file content from offset on by size bytes and returns a writable channel on the file.
     */
    private static FileChannel insertGap(File file, final long offset, final long size) {
        // Copies the bytes from offset to the end of the file into a temp file, then writes them
        // back starting at offset + size. This leaves a gap of size bytes at offset for the caller
        // to fill. Example: a 5000-byte file with offset 100 and size 200 gets its 4900-byte tail
        // written at 300, growing to 5200 bytes. The returned channel stays open and the caller
        // closes it.
        FileChannel sourceFc = null;
        FileChannel tmpFc = null;
        FileChannel retFc = null;
        File tmp = null;

        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            sourceFc = randomAccessFile.getChannel();
            tmp = File.createTempFile("ChangeMetaData", "splitFileAndInsert");
            tmpFc = new RandomAccessFile(tmp, "rw").getChannel();
            sourceFc.position(offset);
            // Writes the tail into the temp file from position 0; the result is only checked for a
            // negative count.
            long tmpWrote = tmpFc.transferFrom(sourceFc, 0, sourceFc.size() - offset);
            if (tmpWrote < 0) {
                Debug.warn(TAG, "tmpWrite returns negative value");
            }

            // A second RandomAccessFile opens the same file read-write; the returned channel comes
            // from it.
            randomAccessFile = new RandomAccessFile(file, "rw");
            retFc = randomAccessFile.getChannel();
            retFc.position(offset + size);

            long read = 0;
            tmpFc.position(read);
            // transferTo may move fewer bytes than asked, so the loop continues from the running
            // count until the whole temp file has been copied.
            while (true) {
                read += tmpFc.transferTo(read, (tmpFc.size()) - read, retFc);
                if (read == tmpFc.size()) {
                    break;
                }
                System.out.println(read);
            }
            System.out.println(read);
            if (!tmp.delete()) {
                Debug.warn(TAG, "File deletion is failed");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (retFc != null) {
                try {
                    retFc.close();
                } catch (IOException ignored) {
                }
            }
            throw new IllegalStateException(e);
        } finally {
            try {
                if (sourceFc != null) {
                    sourceFc.close();
                }
                if (tmpFc != null) {
                    tmpFc.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Deletes the temp file here as well, because an exception skips the delete inside the
            // try block.
            if (tmp != null && tmp.exists()) {
                if (!tmp.delete()) {
                    Debug.warn(TAG, "tempForMetaData deletion Failed");
                }
            }
        }
        return retFc;
    }

    /**
     * Subclass that makes the protected buf field of ByteArrayOutputStream reachable from this
     * class.
     */
    static final class ByteArrayBuffer extends ByteArrayOutputStream {
        private ByteArrayBuffer() {
        }

        final byte[] getBuffer() {
            return this.buf;
        }
    }
}
