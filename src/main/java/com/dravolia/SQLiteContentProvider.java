/*
 * Abstract ContentProvider base that keeps one private Boolean flag per calling thread.
 */
package com.dravolia;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
