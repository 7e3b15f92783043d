package com.ixrora.video360editor.media.metadata;

import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Marks an mp4 file as a 360 video: puts the spherical video (V1) uuid box, whose XML names the
 * equirectangular projection, into the video track's trak box. VideoMetadata.isEquirectangular
 * reads it back.
 */
public class MetadataWriter {

    // uuid ffcc8263-f855-4a93-8814-587a02521fdd of the spherical video box
    private static final byte[] SPHERICAL_UUID = new byte[] {(byte) 0xff, (byte) 0xcc, (byte) 0x82, (byte) 0x63,
            (byte) 0xf8, (byte) 0x55, (byte) 0x4a, (byte) 0x93, (byte) 0x88, (byte) 0x14, (byte) 0x58, (byte) 0x7a,
            (byte) 0x02, (byte) 0x52, (byte) 0x1f, (byte) 0xdd};

    private static final String SPHERICAL_XML = "<?xml version=\"1.0\"?>"
            + "<rdf:SphericalVideo\n"
            + "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
            + "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
            + "<GSpherical:Spherical>true</GSpherical:Spherical>"
            + "<GSpherical:Stitched>true</GSpherical:Stitched>"
            + "<GSpherical:StitchingSoftware>V360</GSpherical:StitchingSoftware>"
            + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
            + "</rdf:SphericalVideo>";

    /**
     * Puts the spherical box in every video track of the file at filePath, in place. A moov box at
     * the end of the file is rewritten where it is; otherwise the whole file is first written beside
     * it under a temporary name made from name, then replaces the original.
     */
    public void writeMetadata(String filePath, String name) throws IOException {
        File file = new File(filePath);
        File tmp = new File(file.getParentFile(), "." + name + ".tmp");

        IsoFile isoFile = new IsoFile(new FileDataSourceImpl(file));
        try {
            MovieBox movieBox = isoFile.getMovieBox();
            if (movieBox == null) {
                throw new IOException("No moov box in " + filePath);
            }
            long oldMoovSize = movieBox.getSize();

            for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class)) {
                HandlerBox handlerBox = Path.getPath(trackBox, "mdia[0]/hdlr[0]");
                if (handlerBox != null && "vide".equals(handlerBox.getHandlerType())) {
                    setSphericalBox(trackBox);
                }
            }

            // Chunk offsets are absolute file positions: they move when a grown moov sits before
            // the media data.
            long sizeDiff = movieBox.getSize() - oldMoovSize;
            Box mdatBox = Path.getPath(isoFile, "/mdat[0]");
            if (sizeDiff != 0 && mdatBox != null && movieBox.getOffset() < mdatBox.getOffset()) {
                List<ChunkOffsetBox> offsetBoxes = new ArrayList<>();
                offsetBoxes.addAll(movieBox.getBoxes(StaticChunkOffsetBox.class, true));
                offsetBoxes.addAll(movieBox.getBoxes(ChunkOffset64BitBox.class, true));
                for (ChunkOffsetBox offsetBox : offsetBoxes) {
                    long[] offsets = offsetBox.getChunkOffsets();
                    long[] shifted = new long[offsets.length];
                    for (int i = 0; i < offsets.length; i++) {
                        shifted[i] = offsets[i] + sizeDiff;
                    }
                    offsetBox.setChunkOffsets(shifted);
                }
            }

            // A moov at the end of the file is simply written again over the old one.
            if (movieBox.getOffset() + oldMoovSize == file.length()) {
                long moovOffset = movieBox.getOffset();
                ByteArrayOutputStream moovBytes = new ByteArrayOutputStream();
                movieBox.getBox(Channels.newChannel(moovBytes));
                isoFile.close();
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                try {
                    randomAccessFile.seek(moovOffset);
                    randomAccessFile.write(moovBytes.toByteArray());
                    randomAccessFile.setLength(moovOffset + moovBytes.size());
                } finally {
                    randomAccessFile.close();
                }
                Log.d("MetadataWriter", "360 metadata written to " + filePath);
                return;
            }

            FileOutputStream out = new FileOutputStream(tmp);
            try {
                FileChannel channel = out.getChannel();
                isoFile.getBox(channel);
                channel.force(true);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        } catch (RuntimeException e) {
            tmp.delete();
            throw new IOException("Could not write metadata to " + filePath, e);
        } finally {
            isoFile.close();
        }

        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not replace " + filePath);
        }
        Log.d("MetadataWriter", "360 metadata written to " + filePath);
    }

    /**
     * Reuses the track's spherical box if it has one. A new box goes before any other uuid box of
     * the track, since the reader looks at the first one.
     */
    private void setSphericalBox(TrackBox trackBox) throws IOException {
        byte[] data = SPHERICAL_XML.getBytes("UTF-8");
        List<Box> children = new ArrayList<>(trackBox.getBoxes());
        int firstUuid = -1;
        for (int i = 0; i < children.size(); i++) {
            Box child = children.get(i);
            if (child instanceof UserBox) {
                if (Arrays.equals(SPHERICAL_UUID, ((UserBox) child).getUserType())) {
                    ((UserBox) child).setData(data);
                    return;
                }
                if (firstUuid == -1) {
                    firstUuid = i;
                }
            }
        }
        UserBox userBox = new UserBox(SPHERICAL_UUID);
        userBox.setData(data);
        children.add(firstUuid == -1 ? children.size() : firstUuid, userBox);
        trackBox.setBoxes(children);
    }
}
