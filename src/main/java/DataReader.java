import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one whole resource file and reads it big-endian from position. Readers such as
 * RaceSim.buildSheet stop once position reaches limit.
 */
public final class DataReader {
    private byte[] data;
    int position;
    int limit;

    public DataReader(InputStream in) throws IOException {
        this.data = new byte[1024];
        int read;
        // The buffer doubles until the stream ends; limit counts the bytes held.
        while ((read = in.read(this.data, this.limit, this.data.length - this.limit)) > 0) {
            this.limit += read;
            if (this.limit == this.data.length) {
                byte[] grown = new byte[this.data.length << 1];
                System.arraycopy(this.data, 0, grown, 0, this.limit);
                this.data = grown;
            }
        }
        // The stream passed in is always closed here, whether or not it was fully read.
        in.close();
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final int readUnsignedByte() {
        return readByte() & 255;
    }

    public final short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    /** Two bytes, unsigned. */
    public final int readCount() {
        return readShort() & 65535;
    }

    public final int readValue() {
        // High count first: bytes 00 01 00 02 give 0x00010002, that is 65538.
        return readCount() << 16 | readCount();
    }

    public final void skip(int count) {
        this.position += count;
    }
}
