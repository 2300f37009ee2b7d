/*
 * Orders sync nodes by folder path, then by name, so a sorted set keeps siblings together and puts
 * each folder before its contents.
 */
package ru.mivevan.notepad;

import java.util.Comparator;

public final class PathComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        SyncWorker2.SyncNode lf1 = (SyncWorker2.SyncNode) o1;
        SyncWorker2.SyncNode lf2 = (SyncWorker2.SyncNode) o2;
        int compare = lf1.path.compareTo(lf2.path);
        return compare == 0 ? lf1.name.compareTo(lf2.name) : compare;
    }
}
