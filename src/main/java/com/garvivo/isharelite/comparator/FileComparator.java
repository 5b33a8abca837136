package com.garvivo.isharelite.comparator;

import com.garvivo.isharelite.model.FileInfo;

import java.util.Comparator;

/**
 * Comparator class to sort files by their last modified date in descending order
 */
public class FileComparator implements Comparator<FileInfo> {

    @Override
    public int compare(FileInfo o1, FileInfo o2) {

        // The arguments are swapped so that newer timestamps sort first. Long.compare avoids the
        // overflow a subtraction could cause.
        return Long.compare(o2.getLastModifiedDate(), o1.getLastModifiedDate());
    }
}
