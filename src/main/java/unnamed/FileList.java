package unnamed;

import java.util.ArrayList;

/**
 * The list of main files. Fixed main file names that the index does not list come as null and
 * are left out.
 */
public class FileList extends ArrayList {

    public boolean add(Object entry) {
        return entry != null && super.add(entry);
    }
}
