/*
 * Null-safe check: null and empty lists both count as empty.
 */
package com.ixrora.video360editor.utils;

import java.util.List;

public class UtilsArray {

    public static boolean isEmpty(List<?> list) {
        return list == null || (list != null && list.isEmpty());
    }
}
