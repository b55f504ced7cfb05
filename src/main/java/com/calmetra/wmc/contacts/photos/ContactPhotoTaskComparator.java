/*
 * Ranks a high-priority photo task ahead of a low-priority one.
 */
package com.calmetra.wmc.contacts.photos;

import java.util.Comparator;

/**
 * Comparator used to order AndroidContactPhotoTask instances by priority
 */
public class ContactPhotoTaskComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable lhs, Runnable rhs) {

        int result = 0;

        // Only a pair of AndroidContactPhotoTask instances is ranked. Any other pair, including
        // clean-photo tasks, and any pair with equal priority compares as 0.
        if (lhs instanceof AndroidContactPhotoTask && rhs instanceof AndroidContactPhotoTask) {

            AndroidContactPhotoTask lhsContactPhotoTask = (AndroidContactPhotoTask) lhs;
            AndroidContactPhotoTask rhsContactPhotoTask = (AndroidContactPhotoTask) rhs;

            if (lhsContactPhotoTask.isPriority() != rhsContactPhotoTask.isPriority()) {
                result = lhsContactPhotoTask.isPriority() ? -1 : +1;
            }
        }

        return result;

    }

}
