/*
 * Marks a ResultListener that SearchCommand takes from a notification body.
 */
package com.tordenex.reader.search;

import com.tordenex.main.ResultListener;

public interface SearchMessage extends ResultListener {

}
