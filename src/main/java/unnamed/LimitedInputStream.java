package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {
    private int position;
    private int limit;
    private InputStream stream;

    // Every resource the game ships, as plain files at the jar root ("/name"); add new files here
    private static final String[] RESOURCES = {
            "fixedmath.bin", "EN.txt", "DE.txt", "ES.txt", "FR.txt", "IT.txt",
            "logo.png", "arrows.png", "arrows.dat", "portraits.png", "portraits.dat", "newscaster.png",
            "bs.png", "bs.dat", "bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal",
            "dash.png", "dash.dat", "arrowsign.png", "arrowsign.dat", "arrowsign.ani",
            "ec.png", "ec.dat", "ec.dtm", "ec_b.pal", "ec_g.pal", "ec_r.pal", "ec_s.pal", "ec_y.pal", "ec_p.pal",
            "tu.png", "tu.dat", "tu.dtm", "tu_b.pal", "tu_g.pal", "tu_r.pal", "tu_s.pal", "tu_y.pal", "tu_p.pal",
            "hp.png", "hp.dat", "hp.dtm", "hp_b.pal", "hp_g.pal", "hp_r.pal", "hp_s.pal", "hp_y.pal", "hp_p.pal",
            "ex.png", "ex.dat", "ex.dtm", "ex_b.pal", "ex_g.pal", "ex_r.pal", "ex_s.pal", "ex_y.pal", "ex_p.pal",
            "po.png", "po.dat", "po.dtm", "po_b.pal", "po_g.pal", "po_r.pal", "po_s.pal", "po_y.pal", "po_p.pal",
            "su.png", "su.dat", "su.dtm", "su_b.pal", "su_g.pal", "su_r.pal", "su_s.pal", "su_y.pal", "su_p.pal",
            "la.map", "la.trg", "la.dat", "la.png", "la.tff",
            "santafe.map", "santafe.trg", "santafe.dat", "santafe.png", "santafe.tff",
            "batonrouge.map", "batonrouge.trg", "batonrouge.dat", "batonrouge.png", "batonrouge.tff",
            "miami.map", "miami.trg", "miami.dat", "miami.png", "miami.tff",
            "LAtut.map", "LAtut.trg", "LAint.map", "LAint.trg", "SFint.map", "SFint.trg",
            "BRint.map", "BRint.trg", "FCint.map", "FCint.trg", "Int.dat", "Int.png", "Int.tff",
            "iso_spr.png", "iso_spr.dat", "iso_spr.ani", "int_spr.png", "int_spr.dat", "int_spr.ani"
    };

    // The lookup index: '\0' + path + kind + '\0' for each entry (kind 1 = plain resource)
    private static final String RESOURCE_INDEX = buildIndex(RESOURCES);

    private static String buildIndex(String[] names) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; ++i) {
            sb.append('\0').append('/').append(names[i]).append('\u0001');
        }
        return sb.append('\0').toString();
    }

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
                    res = "/".concat(res);
                }
                res = res.replace('\\', '/');
                int pos;
                while ((pos = res.indexOf("/./")) != -1) {
                    res = res.substring(0, pos).concat(res.substring(pos + 2));
                }
                while ((pos = res.indexOf("/../")) != -1) {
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
                delim = RESOURCE_INDEX
                        .indexOf(res, delim + 1);
                if (delim == -1)
                    throw new IOException();
                if (RESOURCE_INDEX
                        .charAt(delim - 1) == '\0') {
                    delim += length;
                    if (RESOURCE_INDEX
                            .charAt(delim + 1) == '\0') {
                        char kind = RESOURCE_INDEX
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
                res = "/".concat(name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/')).concat(res);
            }
            res = res.replace('\\', '/');
            int pos;
            while ((pos = res.indexOf("/./")) != -1) {
                res = res.substring(0, pos).concat(res.substring(pos + 2));
            }
            while ((pos = res.indexOf("/../")) != -1) {
                if (pos == 0)
                    return null;
                String path = res.substring(0, pos);
                res = path.substring(0, path.lastIndexOf('/')).concat(res.substring(pos + 3));
            }
        }
        int length = res.length();
        int delim = 0;
        while (true) {
            delim = RESOURCE_INDEX
                    .indexOf(res, delim + 1);
            if (delim == -1)
                break;
            if (RESOURCE_INDEX
                    .charAt(delim - 1) == '\0') {
                delim += length;
                if (RESOURCE_INDEX
                        .charAt(delim + 1) == '\0') {
                    char kind = RESOURCE_INDEX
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
