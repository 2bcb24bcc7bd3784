/*
 * Static helpers that read little-endian values from an InputStream one byte at a time, returning
 * 0 when a read throws, plus a helper that closes and clears an entry of the shared streams table.
 */
import java.io.InputStream;

public final class StreamReader {
    static InputStream[] streams;

    public static void closeStream(final int index) {
        if (StreamReader.streams[index] == null) {
            return;
        }
        try {
            StreamReader.streams[index].close();
            StreamReader.streams[index] = null;
        }
        catch (Exception ex) {
            System.out.println("closeFile: " + ex);
        }
    }

    public static byte readByte(final InputStream inputStream) {
        byte b = 0;
        try {
            b = (byte)inputStream.read();
        }
        catch (Exception ex) {}
        return b;
    }

    public static int readUShort(final InputStream inputStream) {
        int value = 0;
        try {
            // At end of stream read returns -1, which is added in unchecked.
            value = inputStream.read() + (inputStream.read() << 8);
        }
        catch (Exception ex) {}
        return value;
    }

    public static short readUByte(final InputStream inputStream) {
        short value = 0;
        try {
            value = (short)(byte)inputStream.read();
        }
        catch (Exception ex) {}
        // Maps the signed byte to 0..255, so end of stream (-1) reads as 255.
        if (value < 0) {
            value += 256;
        }
        return value;
    }
}
