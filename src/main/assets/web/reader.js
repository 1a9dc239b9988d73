/*
 * The reader page: shows the book's spine documents one at a time in the frame and talks to the
 * native side through window.webViewInterface (JsBridge). Native calls back through
 * handleGetDataCallBack, notifyJSObservers and handleResponseFromNative.
 */
(function () {
  var bridge = window.webViewInterface;
  var callbacks = {};
  var nextCallback = 0;
  var book = null;          // book details (getData 2)
  var user = {};            // the reader's user (getData 1)
  var folder = '';          // base URL + folder of the package document
  var spine = [];           // [{id, href}]
  var toc = [];             // TOCData.json chapters
  var current = -1;
  var annotations = [];
  var bookmarks = [];
  var enrichments = [];     // enrichments.json: the book's enrichments with their download status
  var bookFolder = '';      // where downloaded assets are (getData 13)
  var searchTerm = '';
  var barsShowing = true;
  var historyTop = '';      // the spine last recorded in native's link history
  var settings = {};
  var frame = document.getElementById('page');

  /* Times in the form native parses: "EEE MMM dd yyyy HH:mm:ss" and the zone, "Tue Dec 15 2026 07:00:00 GMT+01:00". */
  function now() {
    var date = new Date(), offset = -date.getTimezoneOffset(), abs = Math.abs(offset);
    function two(n) { return (n < 10 ? '0' : '') + n; }
    return date.toString().substring(0, 24) + ' GMT' + (offset < 0 ? '-' : '+') + two(Math.floor(abs / 60)) + ':' + two(abs % 60);
  }

  function getData(dataType, done) {
    var id = 'c' + (nextCallback++);
    callbacks[id] = done;
    bridge.getData(JSON.stringify({ dataType: dataType, id: id }));
  }

  function performAction(actionType, params) {
    bridge.performAction(JSON.stringify({ actionType: actionType,
      stringParams: params === undefined ? '' : JSON.stringify(params) }));
  }

  function updateData(actionType, dataType, value) {
    bridge.updateData(JSON.stringify({ actionType: actionType, dataType: dataType,
      stringParams: typeof value === 'string' ? value : JSON.stringify(value) }));
  }

  function parse(text) {
    try { return JSON.parse(text); } catch (e) { return text; }
  }

  function get(url, done) {
    var request = new XMLHttpRequest();
    request.onload = function () { done(request.responseText); };
    request.onerror = function () { done(null); };
    request.open('GET', url, true);
    request.send();
  }

  window.handleGetDataCallBack = function (token, data) {
    var done = callbacks[token];
    delete callbacks[token];
    if (done) done(data);
  };

  window.handleResponseFromNative = function (type, data) {
    if (String(type) === '8') applySyncData(parse(data));
  };

  /* ---- book, spine and table of contents ---- */

  function start() {
    getData(1, function (info) { user = parse(info) || {}; });
    getData(2, function (details) {
      book = parse(details);
      var base = (book.opcr_url || book.src_url || '').replace(/\/$/, '');
      var docPath = book.package_doc_path || '';
      folder = base + '/' + docPath.substring(0, docPath.lastIndexOf('/') + 1);
      get(base + '/' + docPath, function (opf) {
        readPackage(opf || '');
        // one page per spine document, labelled by its number
        updateData(122, 31, spine.map(function (item, i) { return { pageNum: String(i + 1), link: item.href }; }));
        get(folder + 'TOCData.json', function (text) {
          toc = parse(text || '[]');
          get(folder + 'enrichments.json', function (list) {
            enrichments = parse(list || '[]');
            getData(13, function (path) { bookFolder = path; });
            getData(8, function (data) { applySyncData(parse(data)); });
            // the place the reader was opened at, else the reading position
            getData(7, function (data) {
              var launch = parse(data);
              if (launch && launch.spineId) return open(launch);
              getData(15, function (reading) { open(parse(reading) || {}); });
            });
          });
        });
      });
    });
  }

  function open(position) {
    show(indexOfSpine(position.spineId), position.anchor);
    performAction(112);
  }

  function readPackage(opf) {
    var doc = new DOMParser().parseFromString(opf, 'application/xml');
    var hrefs = {};
    var items = doc.getElementsByTagName('item');
    for (var i = 0; i < items.length; i++) hrefs[items[i].getAttribute('id')] = items[i].getAttribute('href');
    var refs = doc.getElementsByTagName('itemref');
    spine = [];
    for (var j = 0; j < refs.length; j++) {
      var id = refs[j].getAttribute('idref');
      spine.push({ id: id, href: hrefs[id] });
    }
  }

  function indexOfSpine(spineId) {
    for (var i = 0; i < spine.length; i++) if (spine[i].id === spineId) return i;
    return 0;
  }

  function indexOfHref(href) {
    var file = String(href || '').split('#')[0];
    for (var i = 0; i < spine.length; i++) if (spine[i].href === file) return i;
    return -1;
  }

  function spineIdOf(entry) {
    return typeof entry === 'string' ? entry : entry.spineId;
  }

  /* The chapter and topic that hold a spine, for bookmarks and annotations; with a node, the topic whose section holds it. */
  function locate(spineId, node) {
    var element = node && (node.nodeType === 1 ? node : node.parentNode);
    var section = element && element.closest('section[id]');
    for (var i = 0; i < toc.length; i++) {
      var chapter = toc[i];
      var topics = chapter.topics || [];
      for (var j = 0; j < topics.length; j++) {
        if ((topics[j].spines || []).map(spineIdOf).indexOf(spineId) >= 0
            && (!section || topics[j].id === section.id || !topics.some(function (t) { return t.id === section.id; })))
          return { chapterId: chapter.id, topicId: topics[j].id };
      }
      if ((chapter.spines || []).map(spineIdOf).indexOf(spineId) >= 0) return { chapterId: chapter.id, topicId: '' };
    }
    return { chapterId: '', topicId: '' };
  }

  function show(index, anchor) {
    if (index < 0 || index >= spine.length) return;
    var changed = index !== current;
    current = index;
    frame.onload = function () {
      applyFontSize();
      markAnnotations();
      markEnrichments();
      markSearchTerm();
      if (anchor) {
        var target = frame.contentDocument.getElementById(anchor);
        if (target) target.scrollIntoView();
      }
    };
    frame.src = folder + spine[index].href;
    updateData(122, 17, { currentPage: index });
    // the reading position, from the opening chapter on, and the chapter experienced
    if (changed) {
      updateData(111, 0, { spineId: spine[index].id, positionPercent: 0 });
      statement('experienced', spine[index].id);
    }
  }

  /* A learning statement: native stores it and sends it to the statement store (updateData 104/20). */
  function statement(verb, spineId) {
    var place = locate(spineId);
    var chapter = toc.filter(function (c) { return c.id === place.chapterId; })[0];
    updateData(104, 20, {
      actor: { objectType: 'Agent', name: user.name, mbox: 'mailto:' + user.email },
      verb: { id: 'http://adlnet.gov/expapi/verbs/' + verb, display: { 'en-US': verb } },
      object: { objectType: 'Activity', id: 'urn:isbn:' + book.isbn + '#' + spineId,
        definition: { name: { 'en-US': chapter ? chapter.title : spineId } } },
      context: { platform: user.platform },
      timestamp: new Date().toISOString()
    });
  }

  /* A link or contents jump: the place left and the place reached go into native's link history. */
  function navigate(href, anchor) {
    var index = indexOfHref(href);
    if (index < 0) return;
    record(current);
    show(index, anchor || String(href).split('#')[1]);
    record(index);
  }

  function record(index) {
    if (!spine[index] || spine[index].id === historyTop) return;
    historyTop = spine[index].id;
    updateData(104, 32, { spineId: historyTop, anchor: '', isReplacing: false });
  }

  /* ---- annotations and bookmarks ---- */

  /* A sync brings the annotations changed since the last one, the ones gone, and all bookmarks. */
  function applySyncData(data) {
    if (!data || typeof data !== 'object') return;
    var gone = (data.annotations || []).map(function (a) { return a.id; }).concat(data.deletedAnnotations || []);
    annotations = annotations.filter(function (a) { return gone.indexOf(a.id) < 0; }).concat(data.annotations || []);
    if (data.bookmarks) bookmarks = data.bookmarks;
    var doc = frame.contentDocument;
    gone.forEach(function (id) { if (doc) unwrap(doc.querySelectorAll('[data-annotation="' + id + '"]')); });
    markAnnotations();
  }

  function textNodes(root) {
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    return nodes;
  }

  /* Character offsets of the frame's selection within the body text. */
  function selectionRange() {
    var doc = frame.contentDocument;
    var selection = doc && doc.getSelection();
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return null;
    var range = selection.getRangeAt(0);
    var nodes = textNodes(doc.body);
    var offset = 0, start = -1, end = -1;
    for (var i = 0; i < nodes.length; i++) {
      if (nodes[i] === range.startContainer) start = offset + range.startOffset;
      if (nodes[i] === range.endContainer) end = offset + range.endOffset;
      offset += nodes[i].length;
    }
    if (start < 0 || end < 0) return null;
    return { startRange: start, endRange: end, selectedText: selection.toString() };
  }

  function overlaps(range) {
    var spineId = spine[current].id;
    return annotations.some(function (item) {
      return item.spineId === spineId && !item.deleted &&
        range.startRange < item.endRange && item.startRange < range.endRange;
    });
  }

  /* Wraps the text between the two body text offsets in marks of that class and attribute. */
  function wrap(doc, start, end, className, attribute, id) {
    var nodes = textNodes(doc.body);
    var offset = 0;
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i], from = offset, to = offset + node.length;
      offset = to;
      if (to <= start || from >= end) continue;
      var range = doc.createRange();
      range.setStart(node, Math.max(start - from, 0));
      range.setEnd(node, Math.min(end - from, node.length));
      var mark = doc.createElement('span');
      mark.className = className;
      mark.setAttribute(attribute, id);
      range.surroundContents(mark);
    }
  }

  function unwrap(marks) {
    for (var i = 0; i < marks.length; i++) {
      var parent = marks[i].parentNode;
      while (marks[i].firstChild) parent.insertBefore(marks[i].firstChild, marks[i]);
      parent.removeChild(marks[i]);
      parent.normalize();
    }
  }

  function markAnnotations() {
    var doc = frame.contentDocument;
    if (!doc || !doc.body || current < 0 || settings.showAnnotations === false) return;
    var spineId = spine[current].id;
    annotations.forEach(function (item) {
      if (item.spineId !== spineId || item.deleted) return;
      if (doc.querySelector('[data-annotation="' + item.id + '"]')) return;
      wrap(doc, item.startRange, item.endRange, item.cssClass || 'op_highlightYellow', 'data-annotation', item.id);
    });
    if (!doc.getElementById('op_styles')) {
      var style = doc.createElement('style');
      style.id = 'op_styles';
      style.textContent = '.op_highlightYellow{background:#FFF59D}.op_highlightGreen{background:#A5D6A7}' +
        '.op_highlightPink{background:#F48FB1}.op_highlightBlue{background:#81D4FA}' +
        '[data-annotation]{border-bottom:1px dotted #1565C0}.op_searchTerm{background:#FFE082}' +
        '.op_enrichment{display:block;color:#1565C0}';
      doc.head.appendChild(style);
    }
    // a tap on marks opens their annotations, on an enrichment its widget
    doc.body.onclick = function (event) {
      var ids = [];
      for (var node = event.target; node && node.getAttribute; node = node.parentNode) {
        if (node.getAttribute('data-enrichment')) return openEnrichment(node.getAttribute('data-enrichment'));
        if (node.getAttribute('data-annotation')) ids.push(node.getAttribute('data-annotation'));
      }
      if (ids.length) performAction(100, { launchedFromPage: true, annotations: ids, offset: { x: event.clientX, y: event.clientY } });
    };
  }

  /* ---- enrichments and search ---- */

  function markEnrichments() {
    var doc = frame.contentDocument;
    enrichments.forEach(function (item) {
      if (item.spineId !== spine[current].id) return;
      var link = doc.createElement('a');
      link.className = 'op_enrichment';
      link.setAttribute('data-enrichment', item.id);
      doc.body.appendChild(link);
      showStatus(item);
    });
  }

  function showStatus(item) {
    var link = frame.contentDocument && frame.contentDocument.querySelector('[data-enrichment="' + item.id + '"]');
    if (link) link.textContent = item.title + (item.downloadStatus === 3 ? ' (downloaded)' : '');
  }

  /* A downloaded file opens from the book's folder (a widget's .zip unpacked to its index.html), anything else from its address. */
  function openEnrichment(id) {
    var item = enrichments.filter(function (e) { return e.id === id; })[0];
    var launchUrl = item.downloadStatus === 3 ? bookFolder + item.downloadUrl.replace(/^\//, '').replace(/\.zip$/, '/index.html') : item.url;
    performAction(item.type === 'html' ? 124 : 123, { launchUrl: launchUrl, title: item.title });
  }

  function markSearchTerm() {
    var doc = frame.contentDocument;
    if (!doc || !doc.body || !searchTerm) return;
    var text = textNodes(doc.body).map(function (n) { return n.data; }).join('').toLowerCase();
    var term = searchTerm.toLowerCase();
    for (var at = text.indexOf(term); at >= 0; at = text.indexOf(term, at + term.length)) {
      wrap(doc, at, at + term.length, 'op_searchTerm', 'data-search', 'term');
    }
  }

  function processAnnotation(request) {
    var data = request.data || {};
    if (request.action === 'create' || request.action === 'savePreview') {
      var range = selectionRange();
      if (!range) return;
      var place = locate(spine[current].id, frame.contentDocument.getSelection().getRangeAt(0).startContainer);
      var annotation = {
        id: data.id || 'a' + Date.now(), type: request.type, spineId: spine[current].id,
        chapterId: place.chapterId, topicId: place.topicId,
        startRange: range.startRange, endRange: range.endRange, selectedText: range.selectedText,
        lastModifiedTime: now(), isDirty: true, inSession: true
      };
      // the editor's empty chapter and topic (a hyperlink note has none) leave the page's
      for (var key in data) if (data.hasOwnProperty(key) && key !== 'id' && (data[key] !== '' || !annotation[key])) annotation[key] = data[key];
      annotations.push(annotation);
      updateData(104, 4, annotation);
      frame.contentDocument.getSelection().removeAllRanges();
      markAnnotations();
    } else if (request.action === 'preview' && request.type === 'hyperlink') {
      // a hyperlink note followed: its chapter, at its topic
      navigate(spine[indexOfSpine(data.linkedSpineId)].href, data.linkedTopicId);
    } else if (request.action === 'delete') {
      annotations = annotations.filter(function (a) { return a.id !== data.id; });
      unwrap(frame.contentDocument.querySelectorAll('[data-annotation="' + data.id + '"]'));
    } else {
      annotations.forEach(function (a) {
        if (a.id !== data.id) return;
        for (var key in data) if (data.hasOwnProperty(key)) a[key] = data[key];
        a.isDirty = true;
        a.lastModifiedTime = now();
        updateData(122, 3, a);
      });
      // its marks drawn again, in a highlight's new colour
      unwrap(frame.contentDocument.querySelectorAll('[data-annotation="' + data.id + '"]'));
      markAnnotations();
    }
  }

  function addBookmark() {
    // a page is bookmarked once
    if (bookmarks.some(function (b) { return b.spineId === spine[current].id && !b.isDeleted; })) return;
    var place = locate(spine[current].id);
    bookmarks.push({ id: 'b' + Date.now(), spineId: spine[current].id, chapterId: place.chapterId,
      topicId: place.topicId, rangeIndex: 0, timeStamp: now(), isDirty: true, isDeleted: false });
    updateData(104, 3, bookmarks);
  }

  /* Native names the bookmark by its bare id. */
  function deleteBookmark(id) {
    bookmarks.forEach(function (b) { if (String(b.id) === String(id)) { b.isDeleted = true; b.isDirty = true; } });
    updateData(104, 3, bookmarks);
  }

  function moveTo(list, id) {
    list.forEach(function (item) { if (item.id === id) show(indexOfSpine(item.spineId)); });
  }

  /* ---- settings ---- */

  function applyFontSize() {
    var doc = frame.contentDocument;
    if (doc && doc.body && settings.fontSize) doc.body.style.fontSize = settings.fontSize + 'px';
  }

  /* ---- events from native ---- */

  var handlers = {
    swipeLeft: function () { show(current + 1); },
    swipeRight: function () { show(current - 1); },
    jumpToPage: function (data) {
      var page = typeof data === 'object' ? data.pageNumber : data;
      show(parseInt(page, 10) - 1);
    },
    navigateToTopic: function (data) { navigate(data.href); },
    navigateBackHistory: function (data) {
      historyTop = data.spineId;
      show(indexOfSpine(data.spineId), data.anchor);
    },
    moveToSearchNative: function (data) { show(indexOfSpine(data.spineId)); },
    setSearchTerm: function (data) {
      searchTerm = data.term || '';
      markSearchTerm();
    },
    clearSearch: function () {
      searchTerm = '';
      if (frame.contentDocument) unwrap(frame.contentDocument.querySelectorAll('[data-search]'));
    },
    assetDownloadStatusChanged: function (data) {
      enrichments.forEach(function (item) {
        if (item.id !== data.assetId) return;
        item.downloadStatus = data.status;
        showStatus(item);
      });
    },
    stopMedia: function () {
      [document, frame.contentDocument].forEach(function (doc) {
        var media = doc ? doc.querySelectorAll('audio,video') : [];
        for (var i = 0; i < media.length; i++) media[i].pause();
      });
    },
    nativeBarsStatus: function (data) { barsShowing = data.isShowing; },
    launchGlossary: function () {
      // the open book's terms, from its package
      get(folder + 'glossary.json', function (text) {
        var terms = parse(text || '[]');
        if (Array.isArray(terms) && terms.length) document.getElementById('glossaryTerms').innerHTML = '<dl>'
          + terms.map(function (t) { return '<dt>' + t.term + '</dt><dd>' + t.definition + '</dd>'; }).join('') + '</dl>';
      });
      document.getElementById('glossary').style.display = 'block';
    },
    moveToAnnotationNative: function (id) { moveTo(annotations, id); },
    moveToBookmarkNative: function (id) { moveTo(bookmarks, id); },
    processAnnotation: processAnnotation,
    checkSelectionOverlapped: function () {
      var range = selectionRange();
      performAction(131, { isSelectionOverlapped: range === null || overlaps(range) });
    },
    removeSelection: function () {
      var doc = frame.contentDocument;
      if (doc) doc.getSelection().removeAllRanges();
    },
    renderBookmark: addBookmark,
    deleteBookmark: deleteBookmark,
    syncData: applySyncData,
    applySettings: function (data) {
      settings = typeof data === 'object' && data ? data : {};
      applyFontSize();
      if (settings.showAnnotations === false && frame.contentDocument) unwrap(frame.contentDocument.querySelectorAll('[data-annotation]'));
      markAnnotations();
    },
    setSpacerHeight: function (height) { document.getElementById('spacer').style.height = height + 'px'; },
    backPressed: function () { performAction(106, { visibility: null }); }
  };

  /* Closing the glossary brings back the bars it hid. */
  document.getElementById('glossaryClose').onclick = function () {
    document.getElementById('glossary').style.display = 'none';
    if (!barsShowing) performAction(106, { visibility: null });
  };

  window.notifyJSObservers = function (event, data) {
    var handler = handlers[event];
    if (handler) handler(parse(data));
  };

  frame.addEventListener('load', function () {
    var doc = frame.contentDocument;
    if (!doc) return;
    doc.addEventListener('click', function (event) {
      var link = event.target.closest && event.target.closest('a[href]');
      if (!link) return;
      var href = link.getAttribute('href');
      if (/^(mailto|https?):/i.test(href)) return;
      event.preventDefault();
      navigate(href);
    });
  });

  start();
})();
