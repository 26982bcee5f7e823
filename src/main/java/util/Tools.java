/*
 * Static helpers for byte streams: copying, writing 32-bit ints in little- or big-endian order,
 * reading whole files, and zlib compression through Deflater and Inflater. LBSFile writes its
 * entry headers with writeValueBig, which RandomAccessFile.readInt reads back, and passes entry
 * data through deflate and inflate.
 */
package util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;

public class Tools
{
    private static final int BUFFERSIZE = 4096;

    public static BufferedReader getStream()
    {
        return new BufferedReader(new InputStreamReader(System.in));
    }

    /**
     * Copies until read returns 0 or -1; the target is neither flushed nor closed.
     */
    public static void copy(InputStream source, OutputStream target) throws IOException
    {
        byte[] buf = new byte[BUFFERSIZE];
        int len;
        while ((len = source.read(buf)) > 0)
        {
            target.write(buf, 0, len);
        }
    }

    /**
     * Least significant byte first: 0x12345678 is written as 78 56 34 12.
     */
    public static void writeValue(OutputStream fos, int value) throws IOException
    {
        byte[] val = new byte[4];
        val[0] = (byte) (value & 0xFF);
        val[1] = (byte) ((value >> 8) & 0xFF);
        val[2] = (byte) ((value >> 16) & 0xFF);
        val[3] = (byte) ((value >> 24) & 0xFF);
        fos.write(val);
    }

    /**
     * Most significant byte first, the order RandomAccessFile.readInt expects: 0x12345678 is
     * written as 12 34 56 78.
     */
    public static void writeValueBig(OutputStream fos, int value) throws IOException
    {
        byte[] val = new byte[4];
        val[3] = (byte) (value & 0xFF);
        val[2] = (byte) ((value >> 8) & 0xFF);
        val[1] = (byte) ((value >> 16) & 0xFF);
        val[0] = (byte) ((value >> 24) & 0xFF);
        fos.write(val);
    }

    /**
     * Maps the whole file read-only; a mapping stays valid after its stream is closed.
     */
    public static MappedByteBuffer getBuffer(File f)
    {
        try {
            FileInputStream fis = new FileInputStream(f);
            MappedByteBuffer mb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());
            fis.close();
            return mb;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes one read call into an array sized to the file; any IOException is shown in a dialog
     * and yields null.
     */
    public static byte[] getBytes(File f)
    {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] data = new byte[(int) fis.getChannel().size()];
            fis.read(data);
            fis.close();
            return data;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e, "IO Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * finish is called before the loop so that deflate drains all input; each call fills up to
     * 4096 bytes, which are appended until the deflater reports finished.
     */
    public static byte[] deflate(byte[] input)
    {
        Deflater d = new Deflater();
        d.setInput(input);
        byte[] output = new byte[BUFFERSIZE];
        d.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(input.length);
        while (!d.finished())
        {
            compressed.write(output, 0, d.deflate(output));
        }
        d.end();
        return compressed.toByteArray();
    }

    /**
     * Produces at most totalSize bytes by capping each inflate call to the remaining room. The
     * loop stops early when the stream ends or needs more input or a dictionary, so truncated data
     * gives a shorter array, which getFile reports; a negative size or corrupt data returns null.
     */
    public static byte[] inflate(byte[] input, int totalSize)
    {
        if (totalSize < 0)
            return null;
        Inflater d = new Inflater();
        d.setInput(input);
        // Initial capacity is the input length but at least 4096, never above totalSize; totalSize
        // 1000 gives 1000.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(totalSize, Math.max(input.length, BUFFERSIZE)));
        byte[] buf = new byte[BUFFERSIZE];
        try {
            while (output.size() < totalSize && !d.finished())
            {
                int len = d.inflate(buf, 0, Math.min(buf.length, totalSize - output.size()));
                if (len == 0 && (d.needsInput() || d.needsDictionary()))
                    break;
                output.write(buf, 0, len);
            }
            return output.toByteArray();
        } catch (DataFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            d.end();
        }
    }
}
