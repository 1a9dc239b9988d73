/*
 * Builds the list of annotations shown in the reader's feeds panel and pushes it into a
 * FeedsModel. Setup in b(...) reads the highlight flag from its data argument, fetches the
 * annotation and library managers from AppFacade, caches the current book's private groups and
 * table-of-contents entries, and then loads annotations. Each refresh filters the full list from
 * AnnotationManager by type, deletion flag and the highlight flag. When the model is expanded, it
 * further narrows that list by the model's pending, removed and filter id lists. The result lives
 * in visibleAnnotations and is handed to the model through setAnnotations.
 */
package com.tordenex.reader.feeds.presenter;

import android.util.Log;

import app.events.NamedPayload;
import app.util.StoragePaths;

import c.a.a.a.b.j;
import c.a.a.a.c.e.a_2;

import com.taldatra.util.AppConstants2;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsPresenter extends a_2 implements j, Observer 
{
	private DataManager controller;
	private AppFacade config;
	private FeedsModel feedsModel;
	
    private ArrayList<String> selectedIds;
    
    private BookshelfManager libraryProxy;
	private AnnotationManager annotationProxy;
	ArrayList<Book> feedEntries;
	private com.tordenex.bookshelf.model.Book bookshelf;
    /**
     * Taken from the data argument in b(...); when false, annotations of type highlight are left
     * out by both filter passes.
     */
    private boolean showHighlights;
    
	ArrayList<Group> books;
	/**
	 * Flattened ids of every chapter, each followed by its topic ids, filled by
	 * collectChapterTitles.
	 */
	private ArrayList<String> titles;
	/**
	 * annotations holds the full list from AnnotationManager; visibleAnnotations holds the
	 * filtered subset passed to the model.
	 */
	ArrayList<Annotation> annotations,visibleAnnotations;


	public FeedsPresenter( String proxyName, Object data )
	{
		super( proxyName, data );
	}
	
	 /**
	  * Subscribes to DataManager changes; controller is assigned only in b(...), so this must run
	  * after setup.
	  */
	 public void register()
	 {
		 controller.addObserver(this);
	 }
	 
	 /**
	  * data must be a Boolean, and a null unboxes with a NullPointerException. The order matters:
	  * config must be set before initProxies looks up managers, initLists creates titles before
	  * loadData appends to it, and initProxies caches bookshelf and feedEntries, which loadData,
	  * resolveAnnotationNames and the filters read.
	  */
	 @Override
	 protected void b( String proxyName, Object data ) 
	 {
	     super.b( proxyName, data );
	     showHighlights=(Boolean)data;
	     
	     controller = DataManager.getInstance();
		 config = AppFacade.getInstance();
		 StoragePaths.getInstance();	

		 initLists();
		 initProxies();
		 resolveAnnotationNames();
		 loadData();	 
		 loadAnnotations();
	 }
	
	
	/**
	 * Rewrites each annotation for display: note gets the chapter title and text gets the topic
	 * title, either of which may become null when no entry matches, and location gets the owning
	 * book's name. Does nothing while annotations is still null.
	 */
	private void resolveAnnotationNames() 
	{
		if (annotations != null) 
		{ 
			String chapterName, topicName;
			String[] info;
			for (int i = 0; i < annotations.size(); i++) 
			{
				Annotation a=annotations.get(i);
				info=findChapterInfo(a.getChapterId(),a.getTopicId());
				chapterName=info[0];
				topicName=info[1];
				a.setNote(chapterName);
				a.setText(topicName);
				
				applyBookName(a);
	        }
		} 
	}

	private void applyBookName(Annotation a)
	{
		String owner=findBookName(a.getOwner());
		a.setLocation(owner);
	}
	
	/**
	 * Scans every group's owners array for an entry whose id equals bookId and returns its name,
	 * or an empty string when nothing matches. A JSONException in one group is printed and the
	 * scan moves on to the next group.
	 */
	private String findBookName(String bookId)
	{
		
	    JSONArray groups=bookshelf.getGroupsJson();
	    
        for (int i = 0; i < groups.length(); i++) 
        {	
		    try
		    {
	        	Group group=(Group) groups.get(i);
				JSONArray owners=group.getOwners();				    
	        	for (int j = 0; j < owners.length(); j++) 
	        	{
	        		JSONObject d=owners.getJSONObject(j);
	        		String id=d.getString("id");
	        		
	        		if (id.equals(bookId)) 
	        		{
	        			String name=d.getString("name");
	        			return name;
	        		}
				
	        	}
		    }
		    catch(JSONException je)
		    {
		    	je.printStackTrace();
		    }
        
        }
		
		return "";
		
	}
	
	private void initLists()
	{
		// A fresh FeedsModel is created on each setup; getFeedsModel hands out this instance.
		feedsModel = new FeedsModel();
		new ArrayList<Annotation>();
		titles = new ArrayList<String>();
		new ArrayList<String>();
	}
	
	private void loadData()
	{
		refreshBookshelf();
		collectChapterTitles();
	}
	
	private void initProxies() 
	{
		// Proxies are looked up by fixed keys; each cast throws ClassCastException if a different
		// type is registered under that key.
		DownloadManagerProxy dm = (DownloadManagerProxy)config.getProxy( "DOWNLOAD_PROXY" );
		annotationProxy = (AnnotationManager)config.getProxy( "ANNOTATION_PROXY" );
		libraryProxy=(BookshelfManager)config.getProxy( "LIBRARY_PROXY" );	
		// books and feedEntries are snapshots taken from the current book at setup;
		// filterSelectedBooks re-reads the private groups each time it runs.
		bookshelf=libraryProxy.getCurrentBook();
		books=bookshelf.getPrivateGroups();
		feedEntries=bookshelf.getTocEntries();
		
	}
	
	
	/**
	 * Adds each chapter id followed by its topic ids; for example, chapter A with topics a1 and
	 * a2, then chapter B, gives [A, a1, a2, B].
	 */
	private void collectChapterTitles()
	{
		
		for(int chapterIndex=0; chapterIndex<feedEntries.size();chapterIndex++)
		{
			titles.add(feedEntries.get(chapterIndex).getId());

			ArrayList<Book.Topic> topics=feedEntries.get(chapterIndex).getTopics();
			int topicCount=topics.size();
			for (int topicIndex=0;topicIndex<topicCount;topicIndex++)
			{
				titles.add(topics.get(topicIndex).getId());
			}
			
			
		}

		
	}
	
	private void refreshBookshelf()
	{
		ArrayList<Group> privateGroups=bookshelf.getPrivateGroups();
		bookshelf.getParentGroup();
	    bookshelf.getSecondaryGroup();
	    
	 	// ReaderState.selectedTitle must be non-null here, or equals throws.
	 	if( ReaderState.selectedTitle.equals( "2" ) ) 
		{
	 		int size = privateGroups.size();
	 		for (int i = 0; i < size; i++)
	 		{
	 		}
		}

	}
	
	/**
	 * Returns {chapterTitle, topicTitle} for the first chapter whose id equals chapterId,
	 * searching topics only inside that chapter. Either element stays null when nothing matches; a
	 * known chapterId with an unknown topicId yields {title, null}. chapterCount only bounds the
	 * loop to feedEntries.size() passes, and topicId must be non-null once a chapter matches.
	 */
	private String[] findChapterInfo(String chapterId,String topicId)
    {
		String[] info=new String[2];
		String cTitle=null; 
		String tTitle=null; 

		int chapterCount=feedEntries.size();
		
		int currentIndex=0;
		while(chapterCount>0) 
		{
			if(chapterCount>0 && (currentIndex<feedEntries.size()))
			{
				String currentChapterId=feedEntries.get(currentIndex).getId();
				if(currentChapterId.equals(chapterId)) 
				{
					cTitle=feedEntries.get(currentIndex).getTitle();
					
					ArrayList<Book.Topic> topics=feedEntries.get(currentIndex).getTopics();
					for (int i=0;i<topics.size();i++) 
					{
						Book.Topic currentTopic=topics.get(i);
						
						if(topicId.equals(currentTopic .getId()))
						{
						
							tTitle=currentTopic.getTitle();
							break;
							
						}
						
					}
					chapterCount=-1;
					break;
				}  
				
			}
			
			currentIndex++;
			chapterCount--;
		}
		info[0]=cTitle;
		info[1]=tTitle;
		return info;
    }
	
	
	/**
	 * Rebuilds visibleAnnotations as a new list in the original order. It drops deleted
	 * annotations and type file, drops voice and hyperlink too when AppConstants2.version is 2,
	 * and drops highlights unless showHighlights is set.
	 */
	private void filterVisibleAnnotations()
	{
		
		ArrayList<Annotation> feedsAnnotationList=new ArrayList<Annotation>();
		
		if(annotations!=null) 
		{
			int annotationSize=annotations.size();
			for (int i=0;i<annotationSize;i++)
			{
				Annotation a=annotations.get(i);
				boolean isDeleted=a.getDeleted();
				
				// in version 2 voice, hyperlink and file annotations are not shown
				if (AppConstants2.version==2)
				{
					a=annotations.get(i);
					isDeleted=a.getDeleted();
					
					
					if ( (a.getType().equals("voice") ) ||   ( a.getType().equals("hyperlink") ) || ( a.getType().equals("file") ))
					{
						continue;
					}	
					
				}
				// !isDeleted==false is true exactly when isDeleted is true, so deleted annotations
				// are skipped.
				if(!isDeleted==false)
				{
					
					continue;
				}
				
				
				if(a.getType().equals("file"))
				{
					continue;
				}
				else if(a.getType().equals("highlight"))
				{
					if(!showHighlights)
					{
						continue;
					}
				}
				feedsAnnotationList.add(annotations.get(i));
			}
		}
		
		visibleAnnotations = new ArrayList<Annotation>(feedsAnnotationList);
	}
	

	/**
	 * Expanded mode adds the id-based narrowing of filterAnnotations; otherwise only the type,
	 * deletion and highlight filtering runs.
	 */
	public void updateFeedList()
	{
		
		if (feedsModel.isExpanded())
		{
			filterAnnotations();
			feedsModel.setAnnotations(visibleAnnotations);
		}
		else
		{
			filterVisibleAnnotations();
			feedsModel.setAnnotations(visibleAnnotations);
			Log.d("JSLogs","feedsAnnotationList in model-"+visibleAnnotations);
		}
		
	}
	
	
	public void updateSelection( ArrayList<String> selectedItems )
	{

		selectedIds=feedsModel.getRemovedIds();
		
	}
	
	/**
	 * Finds the annotation by id through AnnotationManager and passes it to the model's
	 * removeAnnotation; a null id does nothing.
	 */
	public void addAnnotationById( String id )
	{
		if( id != null )
		{
			Annotation annotation = annotationProxy.findAnnotation( id );
			feedsModel.removeAnnotation(annotation);
			
		}
	}
	
	
	/**
	 * Re-reads the whole list from AnnotationManager, then refreshes the model through
	 * updateFeedList.
	 */
	public void loadAnnotations()
	{
		
		annotations=annotationProxy.getAnnotations();
		updateFeedList();
	}
				
	/**
	 * Clears and refills visibleAnnotations in place, using the same base filters as
	 * filterVisibleAnnotations, then narrows by the model's id lists. The three id lists are read
	 * once at the start, so their sizes stay fixed for the whole pass.
	 */
	private void filterAnnotations()
	{
			
		if(annotations!=null)
		{	
			if(visibleAnnotations!=null)
			{
				visibleAnnotations.clear();
			}
		
			ArrayList<String> pendingIds=feedsModel.getPendingIds();
			ArrayList<String> removedIds=feedsModel.getRemovedIds();
			ArrayList<String> filterIds=feedsModel.getFilterIds();
			
			int pendingSize=pendingIds.size();
			int removedSize=removedIds.size();
			int filterSize=filterIds.size();
			
			int annotationsSize=annotations.size();
			for (int i=0;i<annotationsSize;i++) 
			{
				Annotation a=annotations.get(i);
				boolean isDeleted=a.getDeleted();
				
				// in version 2 voice, hyperlink and file annotations are not shown
				if (AppConstants2.version==2)
				{
					if ( (a.getType().equals("voice") ) ||   ( a.getType().equals("hyperlink") ) || ( a.getType().equals("file") ))
					{
						continue;
					}	
					
				}
				
				if(!isDeleted==false)
				{
					continue;
				}
				
				if(a.getType().equals("file"))
				{
					continue;
				}
				else if(a.getType().equals("highlight"))
				{
					if(!showHighlights)
					{
						continue;
					}
				}
				
				// With pending ids, an annotation passes if its chapter id is pending and its
				// topic id is empty, or if its topic id is pending. For example, pending [c1]
				// keeps a chapter-level note on c1 but skips a note on topic t1 of c1 unless t1 is
				// pending too. An empty pending list keeps everything.
				if(pendingSize>0)
				{
						
					if(pendingIds.contains(a.getChapterId()) && a.getTopicId().equals(""))
					{
						visibleAnnotations.add(a);
					}
					else if(pendingIds.contains(a.getTopicId()))
					{
						visibleAnnotations.add(a);
						
					}
					else
					{
						continue;
					}
					
				}
				else
				{
					visibleAnnotations.add(a);
				}
				
				// When removedIds is non-empty, an annotation whose type is not in it is removed
				// again; otherwise the group filter below applies.
				if( (removedSize>0) && (!removedIds.contains(a.getType())) )
				{
					visibleAnnotations.remove(a);
				}
				else if(filterSize>0)
				{
					// keep only annotations that share at least one group with the filter
					if(a.getGroups().length()>=1)
					{
							
						boolean isMatchFound=false;
						
						// Example: filter [g1] with groups [g2, g1] matches at k = 1, so the
						// annotation stays, while groups [g3] remove it.
						for (int j=0;j<filterSize;j++) 
						{
							
							int n=a.getGroups().length();
							for (int k=0;k<n;k++)
							{
								try 
								{
									if(filterIds.get(j).equals(a.getGroups().get(k))  )
									{
										isMatchFound=true;	
										break;
									}
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
								
								
								
							}
							
							if(isMatchFound)
							{
								break;
							}
							
						}
						if(!isMatchFound)
						{
							visibleAnnotations.remove(a);
						}
	
						
					}
					else
					{
						// An annotation with no groups never matches a non-empty filter.
						visibleAnnotations.remove(a);
					}
					
					
						
				}
			}
		}
			
	}

		

	/**
	 * Acts only when the model reports isCollapsed and isExpanded both true and has filter ids. It
	 * keeps only filter ids equal to the id of a current private group, stores them back and
	 * refreshes; for example, filter [g1, g9] with groups [g1, g2] becomes [g1].
	 */
	public void filterSelectedBooks()
	{	
		
		books=bookshelf.getPrivateGroups();
		
		if(feedsModel.isCollapsed() && feedsModel.isExpanded() )
		{
			ArrayList<String> filterIds=feedsModel.getFilterIds();
			int idSize=filterIds.size();
			int bookSize=books.size();
			ArrayList<String> selectedFilterIds=new ArrayList<String>();
			
			if(filterIds.size()>0)
			{
				
				for(int i=0;i<idSize;i++)
				{
					String currentID = filterIds.get(i);
					boolean isBookFound=false;
					for (int j=0;j<bookSize;j++)
					{
						if(currentID.equals( books.get(j).getId()))
						{
							isBookFound=true;
							break;
						}
					} 
					
					if(isBookFound==true)
					{
						selectedFilterIds.add(currentID);
					}	
					
				}
				
				feedsModel.setFilterIds(selectedFilterIds);
				updateFeedList();
					
			}
		}
				
		
	}
	
	public FeedsModel getFeedsModel() 
	{
		return feedsModel;
	}

	/**
	 * data must be a NamedPayload, or the cast throws ClassCastException.
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		NamedPayload notification = (NamedPayload) data;
		
	}


	/**
	 * Stores the key in the inherited field a_4.
	 */
	@Override
	public void a(String key) 
	{
		this.a_4 = key;
	}

	
}
