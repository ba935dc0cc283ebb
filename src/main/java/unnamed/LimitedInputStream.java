package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {
    private int position;
    private int limit;
    private InputStream stream;

    public int available() {
        return limit - position;
    }

    public void close() throws IOException {
        stream.close();
    }

    public int read() throws IOException {
        if (position >= limit)
            return -1;
        ++position;
        return stream.read();
    }

    public LimitedInputStream(InputStream is, int offset, int length) throws IOException {
        limit = length;
        stream = is;
        int pos = offset;
        while (pos > 0) {
            pos -= is.skip(pos);
        }
    }

    public static Image loadImage(String res) {
        try {
            if (res.length() != 0) {
                if (res.charAt(0) != '/') {
                    res = "".concat(res);
                }
                res = res.replace('\\', '/');
                int pos;
                while ((pos = res.indexOf("")) != -1) {
                    res = res.substring(0, pos).concat(res.substring(pos + 2));
                }
                while ((pos = res.indexOf("")) != -1) {
                    if (pos == 0)
                        throw new IOException();
                    String path = res.substring(0, pos);
                    res = path.substring(0, path.lastIndexOf('/')).concat(res.substring(pos + 3));
                }
            }
            // Look the path up in the packed resource table: type 1 is a plain resource,
            // any other type points to an (offset, length, file) entry
            int length = res.length();
            int delim = 0;
            while (true) {
                delim = ""
                        .indexOf(res, delim + 1);
                if (delim == -1)
                    throw new IOException();
                if (""
                        .charAt(delim - 1) == '\0') {
                    delim += length;
                    if (""
                            .charAt(delim + 1) == '\0') {
                        char kind = ""
                                .charAt(delim);
                        if (kind == '\u0001')
                            return Image.createImage(res);
                        int entry = (kind - 2) * 3;
                        int i = 1
                                + ""
                                .charAt(entry + 2) * "".charAt(0);
                        String file = ""
                                .substring(i, "".indexOf(0, i));
                        DataInputStream is = new DataInputStream(res.getClass().getResourceAsStream(file));
                        is.skipBytes(""
                                .charAt(entry));
                        char size = ""
                                .charAt(entry + 1);
                        byte[] buf = new byte[size];
                        is.readFully(buf);
                        is.close();
                        return Image.createImage(buf, 0, size);
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static InputStream openResource(Class root, String res) {
        if (root == null)
            throw new NullPointerException();
        if (res.length() != 0) {
            if (res.charAt(0) != '/') {
                String name = root.getName();
                res = "".concat(name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/')).concat(res);
            }
            res = res.replace('\\', '/');
            int pos;
            while ((pos = res.indexOf("")) != -1) {
                res = res.substring(0, pos).concat(res.substring(pos + 2));
            }
            while ((pos = res.indexOf("")) != -1) {
                if (pos == 0)
                    return null;
                String path = res.substring(0, pos);
                res = path.substring(0, path.lastIndexOf('/')).concat(res.substring(pos + 3));
            }
        }
        int length = res.length();
        int delim = 0;
        while (true) {
            delim = ""
                    .indexOf(res, delim + 1);
            if (delim == -1)
                break;
            if (""
                    .charAt(delim - 1) == '\0') {
                delim += length;
                if (""
                        .charAt(delim + 1) == '\0') {
                    char kind = ""
                            .charAt(delim);
                    if (kind == '\u0001')
                        return root.getResourceAsStream(res);
                    int entry = (kind - 2) * 3;
                    int i = 1
                            + ""
                            .charAt(entry + 2) * "".charAt(0);
                    String file = ""
                            .substring(i, "".indexOf(0, i));
                    try {
                        return new LimitedInputStream(root.getResourceAsStream(file),
                                ""
                                .charAt(entry),
                                ""
                                .charAt(entry + 1));
                    } catch (IOException ex) {
                        break;
                    }
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
