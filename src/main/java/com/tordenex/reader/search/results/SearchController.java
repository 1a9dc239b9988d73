/*
 * Runs a text search over four kinds of content of the current book: the book text, enrichments,
 * quizzes and annotations. The matches for each query go into one SearchResults object. search
 * decides whether cached results can be reused and calls dispatchSearch. dispatchSearch registers
 * this object as an observer and asks SearchDatabase or DataManager for raw data. update receives
 * the fetched event and hands the list to one of the filter methods. Each filter runs on its own
 * thread, stores a JSONArray in the results object it captured, and then either moves on to the
 * next category (type "all") or reports completion.
 */
package com.tordenex.reader.search.results;

import android.util.Log;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.main.model.SectionInfo;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.annotation.model.AudioAnnotation;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation.model.WebLinkAnnotation;
import com.tordenex.reader.search.SearchDatabase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j, Observer {

	private SearchDatabase searchManager;
	private DataManager bookManager;
	/**
	 * Replaced by a new object for each new query or "all" search. Each worker thread captures the
	 * instance when it starts and later compares it with this field. A superseded search therefore
	 * writes only into its own discarded object and neither notifies nor chains further.
	 */
	private SearchResults results = new SearchResults();
	private Book library;
	private c.a.a.a.c.b.a_2 serviceLocator;
	/**
	 * Expected to be "booktext", "quiz", "enrichments", "annotations" or "all". With any other
	 * value dispatchSearch starts nothing, so no result is ever reported.
	 */
	private String searchType;
	private AnnotationManager annotationManager;
	/**
	 * When true, the patterns are built without \b anchors. When false, the query and the excerpt
	 * parts are wrapped in \b.
	 */
	private Boolean wholeWord = true;
	/**
	 * Maximum number of characters of context kept before and after a match in book-text and
	 * annotation excerpts. Both default to 0. The worker threads read them while they run; they do
	 * not capture them.
	 */
	private int excerptBefore;
	private int excerptAfter;
	
	public SearchController(String name) {
		super(name);
	}
	
	@Override
	protected void T(String name) {
		super.T(name);
		// library is resolved once here. The quiz and enrichment filters later use it to turn
		// matched ids into section JSON.
		searchManager = SearchDatabase.getInstance();
		bookManager = DataManager.getInstance();
		serviceLocator = AppFacade.getInstance();
		BookshelfManager bookshelf = ((BookshelfManager)serviceLocator.j("LIBRARY_PROXY"));
		library = bookshelf.getCurrentBook();
	}
	
	// "all" starts with the book text; each step then chains to the next category
	private void dispatchSearch(){
		String query = results.getQuery();
		// The observer is registered before the request so that the fetched event reaches update.
		// Annotation data comes from DataManager; every other category comes from SearchDatabase.
		if(searchType.equals("booktext") || searchType.equals("all")){
			searchManager.addObserver(this);
			searchManager.searchBook(query);	
		}
		else if(searchType.equals("quiz")){
			searchManager.addObserver(this);
			searchManager.searchQuizzes(query);
		}
		else if(searchType.equals("enrichments")){
			searchManager.addObserver(this);
			searchManager.searchEnrichments(query);
		}
		else if(searchType.equals("annotations")){
			bookManager.addObserver(this);
			bookManager.fetchAnnotationSearchResults(query);	
		}
	}
	
	public void update(Observable o, Object arg) {
		app.events.NamedPayload payload = (app.events.NamedPayload)arg;
		String name = payload.name;
		// This removal runs for every event, so each request to SearchDatabase produces exactly
		// one callback. The DataManager observer is removed only on the annotation event. Events
		// with any other name are ignored.
		searchManager.removeObserver(this);
		ArrayList<JSONObject> data = (ArrayList<JSONObject>)payload.payload;
		
		if(name.equals("bookSearchDataFetched"))
			searchBookText(data);
		else if(name.equals("enrichmentsSearchDataFetched"))
			filterEnrichments(data);
		else if(name.equals("quizSearchDataFetched"))
			filterQuizzes(data);
		else if(name.equals("annotationsSearchResultsFetched")){
			bookManager.removeObserver(this);
			searchAnnotations(data);
		}
	}
	
	/**
	 * Keeps each quiz whose description contains the query, ignoring case, and adds the topic
	 * found for the quiz id. Ids with no topic are dropped, and an item missing "description" or
	 * "id" is skipped by the catch. results, searchType and wholeWord are captured first so that a
	 * later search call cannot change this run.
	 */
	private void filterQuizzes(final ArrayList<JSONObject> items) {
		final SearchResults current = results;
		final String currentType = searchType;
		final Boolean currentWholeWord = wholeWord;
		Thread th = new Thread(new Runnable(){
			public void run(){
				JSONArray sections = new JSONArray();
				
				if(items != null){
					for(int i=0; i < items.size(); i++){
						try {
							JSONObject quiz = items.get(i);
							String quizQuestion = quiz.getString("description");
							String sectionId = quiz.getString("id");
							String query = current.getQuery();
							String regex = currentWholeWord ==true ? "" : "\\b";

							Pattern p = Pattern.compile(regex + escapeRegex(query) + regex ,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher m = p.matcher(quizQuestion);
							if(m.find()){
								SectionInfo section = library.findTopic(sectionId);
								if(section != null)
									sections.put(new JSONObject(section.toJSON()));								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// The array is stored even when the search is stale, but only into the captured
				// object.
				current.setQuiz(sections);
				if(current != results)
					return;
				// In "all" mode quizzes are the third step. The chain continues with annotations,
				// and that step finishes by calling notifyResults.
				if(currentType.equals("all")){
					bookManager.addObserver(SearchController.this);
					bookManager.fetchAnnotationSearchResults(current.getQuery());
				}
				else
					notifyResults();
			}	
		});
		th.start();
		
	}

	private void searchAnnotations(final ArrayList<JSONObject> items) {
		final SearchResults current = results;
		final Boolean currentWholeWord = wholeWord;
		// The annotation proxy is resolved lazily on the first annotation search and reused
		// afterwards.
		if(annotationManager == null)
			annotationManager = (AnnotationManager)serviceLocator.j("ANNOTATION_PROXY");
		
		Thread th = new Thread(new Runnable(){
			public void run(){
				JSONArray foundAnnotations = new JSONArray();
				
				if(items != null){
					int size = items.size();
					String query = results.getQuery();
					
					for(int i=0; i < size; i++){
						try {
							JSONObject data = items.get(i);
							String annotationId = data.getString("id");
							Annotation annotation = annotationManager.findAnnotation(annotationId);
							if(annotation != null){
								// Only these five types yield searchable text. Any other type
								// leaves text empty, which cannot match a non-empty query.
								String type = annotation.getType();
								String text = "";
								if(type.equals("note")){
									text = ((NoteAnnotation)annotation).getNoteText();
								}
								else if(type.equals("weblink")){
									text = ((WebLinkAnnotation)annotation).getLabel();
								}
								else if(type.equals("hyperlink")){
									text = ((HyperlinkAnnotation)annotation).getLabel();
									
								}
								else if(type.equals("voice")){
									text = ((AudioAnnotation)annotation).getLabel();
								}
								else if(type.equals("file")){
									text = ((FileAnnotation)annotation).getLabel();
								}

								String escapedQuery = escapeRegex(current.getQuery());
								String regex = currentWholeWord ==true ? "" : "\\b";
								Pattern p = Pattern.compile(regex + "(.){0," + excerptBefore + "}" + regex + escapedQuery + regex  + "(.){0," + excerptAfter + "}"+ regex ,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
								Matcher m = p.matcher(text);
								if(m.find()){
									String excerpt = m.group() + "...";
									JSONObject json = new JSONObject(annotation.toJson().toString());
									json.put("excerpt", excerpt);
									foundAnnotations.put(json);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				}
				current.setAnnotations(foundAnnotations);
				if(current != results)
					return;
				// Annotations are the last step of the "all" chain, so this is the only
				// notification that branch makes.
				notifyResults();
			}
		});
		th.start();
	}

	/**
	 * Each item supplies a spineId and a text. Every occurrence of the query in the text becomes
	 * its own entry holding the spineId and an excerpt.
	 */
	private void searchBookText(final ArrayList<JSONObject> items) {
		final SearchResults current = results;
		final String currentType = searchType;
		final Boolean currentWholeWord = wholeWord;
		Thread th = new Thread(new Runnable(){
			public void run(){
				JSONArray searchResults = new JSONArray();
				long timeelapsed = System.currentTimeMillis();
				if(items != null){
					int size = items.size();
					String query = current.getQuery();

					
					for(int i=0; i < size; i++){
						try {
							JSONObject json = items.get(i);
							String spineId = json.getString("spineId");
							String text = json.getString("text");
							String regex = currentWholeWord ==true ? "" : "\\b";
							String completeString = text;
							Pattern p = Pattern.compile( regex + "(.){0," + excerptBefore + "}" +regex + escapeRegex(query)+ regex + "(.){0,"+ excerptAfter + "}"+ regex  ,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher m = p.matcher(completeString);
							int posFrom = 0;
							while(m.find(posFrom)){
								JSONObject data = new JSONObject();
								data.put("spineId", spineId);

								String excerpt = m.group() + "...";
								String groupResult = m.group();
								int matchIndex = m.start();
								// Finds where the query lies inside the matched excerpt, so the
								// next search can start just past it. In the example above the
								// match starts at 7 and the query sits at offset 3 in "ck cat
								// sat", so posFrom becomes 7 + 3 + 3 = 13. The context after one
								// hit can therefore hold the next hit.
								int subIndex = indexOfWord(groupResult, escapeRegex(query));

								// If the whole-word lookup fails, a plain case-insensitive indexOf
								// is used. If that also gives -1, the Math.max below still
								// advances by at least one character.
								if(subIndex == -1){
									subIndex = groupResult.toLowerCase().indexOf(query.toLowerCase());
								}
								
								// continue searching right after the matched query
								posFrom = Math.max(matchIndex + subIndex + query.length(), matchIndex + 1);
								data.put("excerpt", excerpt);
								searchResults.put(data);
								// Matcher.find(int) throws IndexOutOfBoundsException when the
								// start lies past the end of the text, so the loop stops first.
								if(posFrom > completeString.length())
									break;
								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
				current.setBooktext(searchResults);
				timeelapsed = System.currentTimeMillis() - timeelapsed;
				Log.d("reader", "timeelapsed::" + timeelapsed);
				if(current != results)
					return;
				// In "all" mode book text is the first step, and it hands off to enrichments.
				if(currentType.equals("all")){
					searchManager.addObserver(SearchController.this);
					searchManager.searchEnrichments(current.getQuery());
				}
				else
					notifyResults();
			} 

		});		
		th.start();
	}

	private int indexOfWord(String actualString, String subString) {
		// subString is used as a regex, so callers pass already escaped text. Returns the start of
		// the first occurrence bounded by \b, or -1.
		Pattern p = Pattern.compile("\\b" + subString + "\\b",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(actualString);
		if(m.find())
			return m.start();
		
		return -1;
	}

	@Override
	public void a(String name) {
		this.a_4 = name;
	}

	public void setExcerptLengths(int beforeStringCount,
			int afterStringCount) {
		this.excerptBefore = beforeStringCount;
		this.excerptAfter = afterStringCount;
		
	}
	
	/**
	 * Works like filterQuizzes but looks ids up with findEnrichment. In "all" mode it is the
	 * second step and continues with quizzes.
	 */
	private void filterEnrichments(final ArrayList<JSONObject> items) {
		final SearchResults current = results;
		final String currentType = searchType;
		final Boolean currentWholeWord = wholeWord;
		Thread th = new Thread(new Runnable(){
			public void run(){
				JSONArray filteredEnrichments = new JSONArray();
				
				if(items != null){
					for(int i=0; i < items.size(); i++){
						try {
							JSONObject enrichment = items.get(i);
							String enrichmentDescription = enrichment.getString("description");
							String enrichmentId = enrichment.getString("id");
							String query = current.getQuery();
							String regex = currentWholeWord ==true ? "" : "\\b";

							Pattern p = Pattern.compile(regex + escapeRegex(query) + regex ,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher m = p.matcher(enrichmentDescription);
							if(m.find()){
								ContentItem section = library.findEnrichment(enrichmentId);
								if(section != null)
									filteredEnrichments.put(new JSONObject(section.toJSON()));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				current.setEnrichments(filteredEnrichments);
				if(current != results)
					return;
				if(currentType.equals("all")){
					searchManager.addObserver(SearchController.this);
					searchManager.searchQuizzes(current.getQuery());
				}
				else
					notifyResults();
			}
		});
		th.start();
		
	}
	
	// escapes regex metacharacters and zero-width characters
	private String escapeRegex(String text) {
		String EXPRESSION = "([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200C\u200B])";
		// For example, "a.b" becomes "a\\.b" and "c++" becomes "c\\+\\+", so the query is matched
		// as literal text.
		text = text.replaceAll(EXPRESSION, "\\\\$1");
		return text;
	}
	
	private void notifyResults(){
		a("HANDLE_SEARCH_RESULTS", searchType);
	}
	
	public void clearResults(){
		// After this, hasResultsFor returns false for every category. A following search with any
		// non-empty query creates a new results object.
		results.setQuery("");
		results.setBooktext((JSONArray)null);
		results.setEnrichments(null);
		results.setQuiz(null);
		results.setAnnotations((JSONArray)null);
	}
	
	public Boolean isSearching(){
		if(searchManager != null)
			return searchManager.isReady(); 
		return false;
	}
	
	/**
	 * If the query differs or the type is "all", a new results object is created and everything is
	 * searched again. Otherwise the cached object is reused. For example, after
	 * search("quiz","cat"), a call to search("booktext","cat") searches only the book text.
	 * Repeating search("quiz","cat") notifies right away from the cache. Annotations are always
	 * fetched again, even when cached.
	 */
	public void search(String type, String query, Boolean wholeWord) {
		this.wholeWord = wholeWord;
		
		if(!results.getQuery().equals(query) || type.equals("all")){			
			results = new SearchResults();
			searchType = type;
			results.setQuery(query);
			dispatchSearch();
		}
		else{
			searchType = type;
			if(!results.hasResultsFor(type))
				dispatchSearch();
			else
				if(type.equals("annotations"))
					dispatchSearch();
				else
					notifyResults();
		}
	}

	public SearchResults getResults() {
		return results;
	}
}
