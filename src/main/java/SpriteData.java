/*
 * Reads a binary sprite description through DataInputStream, whose ints are big-endian, into three
 * int tables beside the given image. Regions hold four ints per image rectangle, frames an 8-word
 * header followed by part, draw-region and sequence-draw records, and sequences a 4-word header
 * followed by frame indices. AnimationPlayer reads these tables at fixed offsets, so both classes
 * must agree on the layout. After an IOException the trace is printed, the stream closed and
 * tables read so far kept, with image left null since it is set last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteData {

    private int regionCount;
    public int frameCount;
    public int sequenceCount;
    public int regions[][];
    public int frames[][];
    public int sequences[][];
    public Image image;

    public SpriteData(String fileName,Image image) {
        // A missing resource gives a null stream; the first read then throws NullPointerException,
        // which this constructor does not catch.
        InputStream inputStream = getClass().getResourceAsStream(fileName);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {

            // A leading int and two bytes are read and discarded.
            dataInputStream.readInt();
            dataInputStream.readByte();
            dataInputStream.readByte();
            regionCount = dataInputStream.readInt();
            regions = new int[regionCount][4];
            for (int i = 0; i < regions.length; i++) {
                regions[i][0] = dataInputStream.readInt();
                regions[i][1] = dataInputStream.readInt();
                regions[i][2] = dataInputStream.readInt();
                regions[i][3] = dataInputStream.readInt();
            }
            frameCount = dataInputStream.readInt();
            frames = new int[frameCount][];
            for (int i = 0; i < frames.length; i++) {
                int partCount = dataInputStream.readInt();
                int drawRegionCount = dataInputStream.readInt();
                int drawRegionSequenceCount = dataInputStream.readInt();
                // Example: 2 parts, 1 draw region and 3 sequence-draw entries give 8 + 8 + 4 + 6 =
                // 26 words.
                int size = 8 + (partCount << 2) + (drawRegionCount << 2) + (drawRegionSequenceCount << 1);
                frames[i] = new int[size];
                frames[i][0] = size;
                frames[i][1] = partCount;
                frames[i][2] = drawRegionCount;
                frames[i][3] = drawRegionSequenceCount;
                // Words 4 to 7 come straight from the file; AnimationPlayer.getFrameDuration
                // subtracts word 4 from word 5.
                frames[i][4] = dataInputStream.readInt();
                frames[i][5] = dataInputStream.readInt();
                frames[i][6] = dataInputStream.readInt();
                frames[i][7] = dataInputStream.readInt();
                int index = 8;
                for (int j = 0; j < partCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][index + k] = dataInputStream.readInt();
                    }    /*region*/
                    // Parts start at word 8, matching the offset AnimationPlayer.drawFrame
                    // computes as 8 + part * 4.
                    index += 4;
                }
                for (int j = 0; j < drawRegionCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][index + k] = dataInputStream.readInt();
                    }    /*draw region*/
                    index += 4;
                }
                for (int j = 0; j < drawRegionSequenceCount; j++) {
                    for (int k = 0; k < 2; k++) {
                        frames[i][index + k] = dataInputStream.readInt();
                    }    /*sequence draw*/
                    index += 2;
                }
            }
            sequenceCount = dataInputStream.readInt();
            sequences = new int[sequenceCount][];
            for (int i = 0; i < sequences.length; i++) {
                int stepCount = dataInputStream.readInt();
                // Read as a byte but stored as an int in word 2, followed by another int in word
                // 3.
                byte type = dataInputStream.readByte();
                // Example: 5 steps give 9 words, with step j at word 4 + j, where
                // AnimationPlayer.getFrameIndex reads it.
                int size = 4 + stepCount;
                sequences[i] = new int[size];
                sequences[i][0] = size;
                sequences[i][1] = stepCount;
                sequences[i][2] = type;
                sequences[i][3] = dataInputStream.readInt();
                int index = 4;

                for (int j = 0; j < stepCount; j++) {
                    sequences[i][index] = dataInputStream.readInt();

                    index++;
                }
            }
            this.image=image;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // A failure to close is ignored.
                dataInputStream.close();
            } catch (IOException ex) {
            }
        }
    }
}
