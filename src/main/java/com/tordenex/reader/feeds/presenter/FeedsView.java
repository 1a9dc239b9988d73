/*
 * Declares what a feeds screen provides to its callers. It gives read access to its FeedsModel,
 * groups, table-of-contents entries and list fragments, and it exposes commands for navigation
 * (title, chapter scrolling, book selection) and for displaying annotations, optionally positioned
 * against an anchor View.
 */
package com.tordenex.reader.feeds.presenter;

import android.view.View;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.model.Book;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.list.AnnotationFeedsFragment;
import com.tordenex.reader.feeds.list.TimelineFragment;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public interface FeedsView 
{
	public FeedsModel getModel();
	
	public void setSelectedBook( String id );
	
	public ArrayList<Group> getBooks();
	
	public Group getCurrentBook();
	
	public void showTitle( String text );
	
	public void scrollToChapter( String id, int offset );
	
	public void showAnnotation( Annotation annotation );
	
	public void showAnnotationAt( Annotation annotation, View anchor );
	
	public TimelineFragment getAdapter();
	
	public AnnotationFeedsFragment getAnnotationAdapter();
	
	public ArrayList<Book> getFeedEntries();
	
	public void setHighlightAnchor(View anchor);
}
