package c.a;

import android.os.Parcel;
import android.util.SparseIntArray;

public class b_2 extends a {
    public final Parcel b;
    public final int c;
    public final int d_4;
    public final SparseIntArray a_4 = new SparseIntArray();
    public final String e;
    public int f = -1;
    public int g = 0;

    public b_2(Parcel b, int c, int d_4, String e) {
        this.b = b;
        this.c = c;
        this.d_4 = d_4;
        this.g = c;
        this.e = e;
    }

    @Override
    public void h(int key) {
        // Closes the previous entry first, so its size is written before a new header starts.
        a();
        f = key;
        // Remembers where this entry's header starts so a() can later write its size there.
        a_4.put(key, b.dataPosition());
        // Placeholder for the entry size, overwritten by a() once the entry's data is written.
        b.writeInt(0);
        b.writeInt(key);
    }

    // Entries are laid out as [size][key][data]; scans forward from the read cursor.
    @Override
    public boolean d(int key) {
        int dataPosition = -1;
        while (g < d_4) {
            b.setDataPosition(g);
            int entrySize = b.readInt();
            int entryKey = b.readInt();
            // The size counts from the header start, so adding it lands on the next entry's
            // header.
            g += entrySize;
            if (entryKey == key) {
                dataPosition = b.dataPosition();
                break;
            }
        }
        // No entry with this key before d_4; the read position is left wherever the scan stopped.
        if (dataPosition == -1) {
            return false;
        }
        b.setDataPosition(dataPosition);
        return true;
    }

    // Writes the size of the open entry into its header.
    @Override
    public void a() {
        if (f >= 0) {
            int pos = a_4.get(f);
            int cur = b.dataPosition();
            b.setDataPosition(pos);
            // Size spans header and data, e.g. header at 100 and cursor at 124 gives 24.
            b.writeInt(cur - pos);
            b.setDataPosition(cur);
        }
    }

    @Override
    public a b() {
        return new b_2(
                b,
                b.dataPosition(),
                g == c ? d_4 : g,
                e + "  ");
    }
}
